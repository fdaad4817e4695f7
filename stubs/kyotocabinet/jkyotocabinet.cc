// Stand-in for the native half of the Kyoto Cabinet Java binding (libjkyotocabinet), which no
// registry serves. It holds only the native methods that lxt20 and the static initialisers of
// com.fallabs:kyotocabinet-java:1.24 reach, and hands each on to Debian's libkyotocabinet
// (kyotocabinet::PolyDB and PolyDB::Cursor). The DB(int) options are not used.
#include <jni.h>
#include <kcpolydb.h>
#include <string>

namespace kc = kyotocabinet;

static jobject g_nop = NULL;
static jobject g_remove = NULL;
// looked up by the first DB constructed, which every other call here follows
static jfieldID g_db_ptr, g_cur_ptr, g_cur_db;
static jmethodID g_visit_full, g_visit_empty;

static std::string bytes(JNIEnv* env, jbyteArray arr) {
  std::string str(env->GetArrayLength(arr), '\0');
  env->GetByteArrayRegion(arr, 0, str.size(), (jbyte*)&str[0]);
  return str;
}

static jbyteArray jbytes(JNIEnv* env, const char* buf, size_t size) {
  jbyteArray arr = env->NewByteArray(size);
  env->SetByteArrayRegion(arr, 0, size, (const jbyte*)buf);
  return arr;
}

static kc::PolyDB* db_of(JNIEnv* env, jobject db) {
  return (kc::PolyDB*)env->GetLongField(db, g_db_ptr);
}

static kc::PolyDB::Cursor* cur_of(JNIEnv* env, jobject cur) {
  return (kc::PolyDB::Cursor*)env->GetLongField(cur, g_cur_ptr);
}

// Calls a Java visitor; once it throws, later records are left alone and the exception reaches
// the caller when the native method returns.
class JVisitor : public kc::DB::Visitor {
 public:
  JVisitor(JNIEnv* env, jobject visitor) : env_(env), visitor_(visitor) {}
  const char* visit_full(const char* kbuf, size_t ksiz, const char* vbuf, size_t vsiz,
                         size_t* sp) {
    if (env_->ExceptionCheck()) return NOP;
    jbyteArray key = jbytes(env_, kbuf, ksiz);
    jbyteArray value = jbytes(env_, vbuf, vsiz);
    jobject res = env_->CallObjectMethod(visitor_, g_visit_full, key, value);
    env_->DeleteLocalRef(key);
    env_->DeleteLocalRef(value);
    return answer(res, sp);
  }
  const char* visit_empty(const char* kbuf, size_t ksiz, size_t* sp) {
    if (env_->ExceptionCheck()) return NOP;
    jbyteArray key = jbytes(env_, kbuf, ksiz);
    jobject res = env_->CallObjectMethod(visitor_, g_visit_empty, key);
    env_->DeleteLocalRef(key);
    return answer(res, sp);
  }
 private:
  // The returned bytes are kept in buf_ until the next visit, so KC can copy them.
  const char* answer(jobject res, size_t* sp) {
    const char* ans = NOP;
    if (env_->ExceptionCheck() || res == NULL || env_->IsSameObject(res, g_nop)) {
      ans = NOP;
    } else if (env_->IsSameObject(res, g_remove)) {
      ans = REMOVE;
    } else {
      buf_ = bytes(env_, (jbyteArray)res);
      *sp = buf_.size();
      ans = buf_.data();
    }
    if (res != NULL) env_->DeleteLocalRef(res);
    return ans;
  }
  JNIEnv* env_;
  jobject visitor_;
  std::string buf_;
};

extern "C" {

static void look_up_ids(JNIEnv* env) {
  jclass db = env->FindClass("kyotocabinet/DB");
  jclass cur = env->FindClass("kyotocabinet/Cursor");
  jclass visitor = env->FindClass("kyotocabinet/Visitor");
  g_db_ptr = env->GetFieldID(db, "ptr_", "J");
  g_cur_ptr = env->GetFieldID(cur, "ptr_", "J");
  g_cur_db = env->GetFieldID(cur, "db_", "Lkyotocabinet/DB;");
  g_visit_full = env->GetMethodID(visitor, "visit_full", "([B[B)[B");
  g_visit_empty = env->GetMethodID(visitor, "visit_empty", "([B)[B");
}

JNIEXPORT jstring JNICALL Java_kyotocabinet_Utility_version(JNIEnv* env, jclass) {
  return env->NewStringUTF(kc::VERSION);
}

JNIEXPORT jbyteArray JNICALL Java_kyotocabinet_Utility_init_1visitor_1NOP(JNIEnv* env, jclass) {
  if (g_nop == NULL) g_nop = env->NewGlobalRef(env->NewByteArray(0));
  return (jbyteArray)g_nop;
}

JNIEXPORT jbyteArray JNICALL Java_kyotocabinet_Utility_init_1visitor_1REMOVE(JNIEnv* env, jclass) {
  if (g_remove == NULL) g_remove = env->NewGlobalRef(env->NewByteArray(0));
  return (jbyteArray)g_remove;
}

JNIEXPORT void JNICALL Java_kyotocabinet_DB_initialize(JNIEnv* env, jobject self, jint) {
  if (g_db_ptr == NULL) look_up_ids(env);
  env->SetLongField(self, g_db_ptr, (jlong)new kc::PolyDB);
}

JNIEXPORT void JNICALL Java_kyotocabinet_DB_destruct(JNIEnv* env, jobject self) {
  delete db_of(env, self);
  env->SetLongField(self, g_db_ptr, 0);
}

JNIEXPORT jboolean JNICALL Java_kyotocabinet_DB_open(JNIEnv* env, jobject self, jstring path,
                                                     jint mode) {
  const char* str = env->GetStringUTFChars(path, NULL);
  bool ok = db_of(env, self)->open(str, (uint32_t)mode);
  env->ReleaseStringUTFChars(path, str);
  return ok;
}

JNIEXPORT jboolean JNICALL Java_kyotocabinet_DB_close(JNIEnv* env, jobject self) {
  return db_of(env, self)->close();
}

JNIEXPORT jobject JNICALL Java_kyotocabinet_DB_error(JNIEnv* env, jobject self) {
  kc::BasicDB::Error err = db_of(env, self)->error();
  jclass cls = env->FindClass("kyotocabinet/Error");
  return env->NewObject(cls, env->GetMethodID(cls, "<init>", "(ILjava/lang/String;)V"),
                        (jint)err.code(), env->NewStringUTF(err.message()));
}

JNIEXPORT jboolean JNICALL Java_kyotocabinet_DB_add(JNIEnv* env, jobject self, jbyteArray key,
                                                    jbyteArray value) {
  std::string k = bytes(env, key), v = bytes(env, value);
  return db_of(env, self)->add(k, v);
}

JNIEXPORT jbyteArray JNICALL Java_kyotocabinet_DB_get(JNIEnv* env, jobject self, jbyteArray key) {
  std::string k = bytes(env, key), v;
  return db_of(env, self)->get(k, &v) ? jbytes(env, v.data(), v.size()) : NULL;
}

JNIEXPORT jboolean JNICALL Java_kyotocabinet_DB_accept(JNIEnv* env, jobject self, jbyteArray key,
                                                       jobject visitor, jboolean writable) {
  std::string k = bytes(env, key);
  JVisitor v(env, visitor);
  return db_of(env, self)->accept(k.data(), k.size(), &v, writable);
}

JNIEXPORT jboolean JNICALL Java_kyotocabinet_DB_iterate(JNIEnv* env, jobject self,
                                                        jobject visitor, jboolean writable) {
  JVisitor v(env, visitor);
  return db_of(env, self)->iterate(&v, writable);
}

JNIEXPORT jlong JNICALL Java_kyotocabinet_DB_count(JNIEnv* env, jobject self) {
  return db_of(env, self)->count();
}

JNIEXPORT jobject JNICALL Java_kyotocabinet_DB_cursor(JNIEnv* env, jobject self) {
  jclass cls = env->FindClass("kyotocabinet/Cursor");
  return env->NewObject(cls, env->GetMethodID(cls, "<init>", "(Lkyotocabinet/DB;)V"), self);
}

JNIEXPORT void JNICALL Java_kyotocabinet_Cursor_initialize(JNIEnv* env, jobject self, jobject db) {
  env->SetLongField(self, g_cur_ptr,
                    (jlong)new kc::PolyDB::Cursor(db_of(env, db)));
  env->SetObjectField(self, g_cur_db, db);
}

JNIEXPORT void JNICALL Java_kyotocabinet_Cursor_destruct(JNIEnv* env, jobject self) {
  delete cur_of(env, self);
  env->SetLongField(self, g_cur_ptr, 0);
}

JNIEXPORT void JNICALL Java_kyotocabinet_Cursor_disable(JNIEnv* env, jobject self) {
  Java_kyotocabinet_Cursor_destruct(env, self);
}

JNIEXPORT jboolean JNICALL Java_kyotocabinet_Cursor_accept(JNIEnv* env, jobject self,
                                                           jobject visitor, jboolean writable,
                                                           jboolean step) {
  JVisitor v(env, visitor);
  return cur_of(env, self)->accept(&v, writable, step);
}

JNIEXPORT jobjectArray JNICALL Java_kyotocabinet_Cursor_get(JNIEnv* env, jobject self,
                                                            jboolean step) {
  std::string k, v;
  if (!cur_of(env, self)->get(&k, &v, step)) return NULL;
  jobjectArray res = env->NewObjectArray(2, env->FindClass("[B"), NULL);
  env->SetObjectArrayElement(res, 0, jbytes(env, k.data(), k.size()));
  env->SetObjectArrayElement(res, 1, jbytes(env, v.data(), v.size()));
  return res;
}

JNIEXPORT jboolean JNICALL Java_kyotocabinet_Cursor_jump__(JNIEnv* env, jobject self) {
  return cur_of(env, self)->jump();
}

JNIEXPORT jboolean JNICALL Java_kyotocabinet_Cursor_jump_1back__(JNIEnv* env, jobject self) {
  return cur_of(env, self)->jump_back();
}

JNIEXPORT jboolean JNICALL Java_kyotocabinet_Cursor_jump_1back___3B(JNIEnv* env, jobject self,
                                                                    jbyteArray key) {
  std::string k = bytes(env, key);
  return cur_of(env, self)->jump_back(k.data(), k.size());
}

JNIEXPORT jboolean JNICALL Java_kyotocabinet_Cursor_step(JNIEnv* env, jobject self) {
  return cur_of(env, self)->step();
}

JNIEXPORT jboolean JNICALL Java_kyotocabinet_Cursor_step_1back(JNIEnv* env, jobject self) {
  return cur_of(env, self)->step_back();
}

}
