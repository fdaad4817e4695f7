/*
 * A Runnable background task that a bus starts and stops.
 */
package talsaria.lxt20.bus.policy;

public interface IDefragmenterPolicy extends Runnable {

	public void startDefrag();

	public void stopDefrag();

}
