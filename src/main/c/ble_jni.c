/*
 * ble_jni: the native compression of com.prileren.BluetoothleTransfer.BluetoothTransferReader.
 * compress gives the zlib stream of its source; compress2 gives one zlib stream over source1
 * followed by source2. A failure throws a Java exception.
 */
#include <jni.h>
#include <stdlib.h>
#include <zlib.h>

/* Hands the bytes of array to deflate with the given flush. */
static int feed(JNIEnv *env, z_stream *zs, jbyteArray array, int flush)
{
    jbyte *src = (*env)->GetByteArrayElements(env, array, NULL);
    if (src == NULL) {
        return Z_MEM_ERROR;
    }
    zs->next_in = (Bytef *) src;
    zs->avail_in = (uInt) (*env)->GetArrayLength(env, array);
    int rc = deflate(zs, flush);
    (*env)->ReleaseByteArrayElements(env, array, src, JNI_ABORT);
    return rc;
}

/* One zlib stream over a, then b when it is not NULL. */
static jbyteArray deflate_arrays(JNIEnv *env, jbyteArray a, jbyteArray b)
{
    uLong total = (uLong) (*env)->GetArrayLength(env, a) + (b ? (uLong) (*env)->GetArrayLength(env, b) : 0);
    uLong bound = compressBound(total) + 64;
    Bytef *out = malloc(bound);
    if (out == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "ble_jni: no memory");
        return NULL;
    }

    z_stream zs = {0};
    int rc = deflateInit(&zs, Z_DEFAULT_COMPRESSION);
    zs.next_out = out;
    zs.avail_out = (uInt) bound;
    if (rc == Z_OK) {
        rc = feed(env, &zs, a, b ? Z_NO_FLUSH : Z_FINISH);
    }
    if (rc == Z_OK && b) {
        rc = feed(env, &zs, b, Z_FINISH);
    }
    uLong size = zs.total_out;
    deflateEnd(&zs);

    jbyteArray result = NULL;
    if (rc == Z_STREAM_END) {
        result = (*env)->NewByteArray(env, (jsize) size);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (jbyte *) out);
        }
    } else if (!(*env)->ExceptionCheck(env)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "ble_jni: deflate failed");
    }
    free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_prileren_BluetoothleTransfer_BluetoothTransferReader_compress(JNIEnv *env, jclass clazz, jbyteArray source)
{
    return deflate_arrays(env, source, NULL);
}

JNIEXPORT jbyteArray JNICALL
Java_com_prileren_BluetoothleTransfer_BluetoothTransferReader_compress2(JNIEnv *env, jclass clazz,
                                                                         jbyteArray source1, jbyteArray source2)
{
    return deflate_arrays(env, source1, source2);
}
