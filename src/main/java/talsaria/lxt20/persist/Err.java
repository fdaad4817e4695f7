/*
 * Holds the negative error codes returned by the persistence classes and maps any code back to a
 * readable name. An Err instance carries one code as an out-parameter, as DataFile.readData(int,
 * int, Err) uses it.
 */
package talsaria.lxt20.persist;

public class Err {
	static public final int EF_OPEN4RD			= -1;
	static public final int EF_SEEK4RD			= -2;
	static public final int EF_READ				= -3;
	static public final int EF_OPEN4WT			= -4;
	static public final int EF_SEEK4WT			= -5;
	static public final int EF_WRITE			= -6;
	static public final int EF_LENGTH			= -7;
	static public final int EF_CLOSE			= -8;
	static public final int EF_NEXIST			= -9;
	static public final int EF_MMAP4RD			= -12;
	static public final int EF_MMAP4WT			= -13;
	static public final int EF_FAILDEL			= -16;
	static public final int EF_FULL				= -20;

	/**
	 * Codes raised by the file-sequence layer when no DataFile is registered or no file has room.
	 */
	static public final int EFS_NULLDF			= -30;
	static public final int EFS_NOVACANCY		= -31;
	
	static public final int EFQ_NOOPEN			= -40;
	static public final int EFQ_DATATOOLONG		= -41;
	static public final int EFQ_NOTCLOSED		= -42;
	static public final int EFQ_INVALID_PRIO	= -50;
	
	/**
	 * Returned when the caller's buffer is shorter than the record size.
	 */
	static public final int EFM_NOENOUGH		= -60;

	
	/**
	 * Zero means success; callers set it through code(int).
	 */
	int	code_ = 0;
	
	public int code()		{ return code_; }
	public void code(int e)	{ code_ = e; }

	public String msg()	{ return msg(code_); }

	/**
	 * Returns a constant's own name, e.g. -20 gives "EF_FULL". Positive 1 to 6 give operation
	 * names, and -101 to -115 give names for codes that ExtendDB derives as -100 minus the
	 * database error code. Anything else yields "unknown".
	 */
	public static String msg(int code) {
		switch (code) {
		case EF_OPEN4RD			: return "EF_OPEN4RD";
		case EF_SEEK4RD			: return "EF_SEEK4RD";
		case EF_READ			: return "EF_READ";
		case EF_OPEN4WT			: return "EF_OPEN4WT";
		case EF_SEEK4WT			: return "EF_SEEK4WT";
		case EF_WRITE			: return "EF_WRITE";
		case EF_LENGTH			: return "EF_LENGTH";
		case EF_CLOSE			: return "EF_CLOSE";
		case EF_NEXIST			: return "EF_NEXIST";
		case EF_MMAP4RD			: return "EF_MMAP4RD";
		case EF_MMAP4WT			: return "EF_MMAP4WT";
		case EF_FAILDEL			: return "EF_FAILDEL";	
		case EF_FULL			: return "EF_FULL";

		case EFS_NULLDF			: return "EFS_NULLDF";
		case EFS_NOVACANCY		: return "EFS_NOVACANCY";
	
		case EFQ_NOOPEN			: return "EFQ_NOOPEN";
		case EFQ_DATATOOLONG	: return "EFQ_DATATOOLONG";
		case EFQ_NOTCLOSED		: return "EFQ_NOTCLOSED";
		case EFQ_INVALID_PRIO	: return "EFQ_INVALID_PRIO";
	
		case EFM_NOENOUGH		: return "EFM_NOENOUGH";
		
		case 1					: return "QUEUE";
		case 2					: return "DEQUEUE";
		case 3					: return "SET";
		case 4					: return "GET";
		case 5					: return "RMV";
		case 6					: return "FLAG";

		case -115				: return "MISC";
		case -109				: return "SYSTEM";
		case -108				: return "LOGIC";
		case -107				: return "NOREC";
		case -106				: return "DUPREC";
		case -105				: return "BROKEN";
		case -104				: return "NOPERM";
		case -103				: return "NOREPOS";
		case -102				: return "INVALID";
		case -101				: return "NOIMPL";

		default					: return "unknown"; 
		}		
	}
}
