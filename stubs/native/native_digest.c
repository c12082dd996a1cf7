/*
 * Stand-in for the native signing libraries libnative-digest.so and libnative-vip.so, which
 * com.galteren.app.Utils loads with System.loadLibrary and calls through
 *   private external fun loadDigest(plainKey: String): String      (native-digest)
 *   private external fun loadPlusDigest(plainKey: String): String  (native-vip)
 * The real libraries can't be had. This one computes a real digest of its input through
 * java.security.MessageDigest (SHA-256 of the UTF-8 bytes) and returns it as lowercase hex;
 * the plus variant hashes a fixed domain prefix before the input, so the two digests differ.
 * Built twice by stubs/pom.xml (exec-maven-plugin): -DNATIVE_VIP selects loadPlusDigest.
 */
#include <jni.h>
#include <string.h>

static jstring digest_hex(JNIEnv *env, const char *prefix, jstring input)
{
    static const char hex[] = "0123456789abcdef";
    jclass md_class, string_class;
    jmethodID get_instance, update, digest, get_bytes;
    jobject md;
    jbyteArray data, out;
    jsize len;
    jbyte *bytes;
    char buf[2 * 64 + 1];
    jsize i;

    if (input == NULL) {
        jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (npe != NULL) (*env)->ThrowNew(env, npe, "plainKey");
        return NULL;
    }
    md_class = (*env)->FindClass(env, "java/security/MessageDigest");
    string_class = (*env)->FindClass(env, "java/lang/String");
    if (md_class == NULL || string_class == NULL) return NULL;
    get_instance = (*env)->GetStaticMethodID(env, md_class, "getInstance",
                                             "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    update = (*env)->GetMethodID(env, md_class, "update", "([B)V");
    digest = (*env)->GetMethodID(env, md_class, "digest", "()[B");
    get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    if (get_instance == NULL || update == NULL || digest == NULL || get_bytes == NULL) return NULL;

    md = (*env)->CallStaticObjectMethod(env, md_class, get_instance,
                                        (*env)->NewStringUTF(env, "SHA-256"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (prefix != NULL) {
        jsize plen = (jsize) strlen(prefix);
        jbyteArray p = (*env)->NewByteArray(env, plen);
        if (p == NULL) return NULL;
        (*env)->SetByteArrayRegion(env, p, 0, plen, (const jbyte *) prefix);
        (*env)->CallVoidMethod(env, md, update, p);
        if ((*env)->ExceptionCheck(env)) return NULL;
    }
    data = (jbyteArray) (*env)->CallObjectMethod(env, input, get_bytes,
                                                 (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, md, update, data);
    if ((*env)->ExceptionCheck(env)) return NULL;
    out = (jbyteArray) (*env)->CallObjectMethod(env, md, digest);
    if ((*env)->ExceptionCheck(env) || out == NULL) return NULL;

    len = (*env)->GetArrayLength(env, out);
    if (len > 64) len = 64;
    bytes = (*env)->GetByteArrayElements(env, out, NULL);
    if (bytes == NULL) return NULL;
    for (i = 0; i < len; i++) {
        unsigned char b = (unsigned char) bytes[i];
        buf[2 * i] = hex[b >> 4];
        buf[2 * i + 1] = hex[b & 0x0f];
    }
    buf[2 * len] = '\0';
    (*env)->ReleaseByteArrayElements(env, out, bytes, JNI_ABORT);
    return (*env)->NewStringUTF(env, buf);
}

#ifdef NATIVE_VIP
JNIEXPORT jstring JNICALL
Java_com_galteren_app_Utils_loadPlusDigest(JNIEnv *env, jobject self, jstring plainKey)
{
    (void) self;
    return digest_hex(env, "native-vip:", plainKey);
}
#else
JNIEXPORT jstring JNICALL
Java_com_galteren_app_Utils_loadDigest(JNIEnv *env, jobject self, jstring plainKey)
{
    (void) self;
    return digest_hex(env, NULL, plainKey);
}
#endif
