/*
 * Stand-in for the maker's native library lib/CMUtilSo.so (cc.cume.utilso.CMUtilSo).
 * WechatService calls WXImgTran(path, enckey) after downloading a file that WeChat forwarded
 * ("open with"), to transform it in place with the client's enckey. How the maker's library
 * transforms it is not evidenced anywhere, so this stand-in leaves the file as it is and returns
 * normally (the Java side expects no result).
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_cc_cume_utilso_CMUtilSo_WXImgTran(JNIEnv *env, jobject self, jstring path, jstring enckey) {
    (void) env; (void) self; (void) path; (void) enckey;
}
