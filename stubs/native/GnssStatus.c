/*
 * Stand-in for the vendor's libGnssStatus, the native side of com.teltelio.sbas.GNSSJni.
 * It does plain I/O on a descriptor: a device path such as /dev/ttyHSL3 is mapped to
 * $GNSS_DEV_DIR/ttyHSL3 when GNSS_DEV_DIR is set (used as given otherwise); a UNIX-domain
 * socket there (the MB2 board stand-in) is connected, any other file is opened read/write.
 * The baud rate has no meaning on this machine and is ignored; gpsOnOff has no power to switch.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <unistd.h>

#define READ_WAIT_MS 20

static void map_path(const char *dev, char *out, size_t size) {
    const char *dir = getenv("GNSS_DEV_DIR");
    const char *name = strrchr(dev, '/');
    if (dir != NULL && *dir != '\0' && strncmp(dev, "/dev/", 5) == 0)
        snprintf(out, size, "%s/%s", dir, name + 1);
    else
        snprintf(out, size, "%s", dev);
}

static int open_path(const char *path) {
    struct stat st;
    if (stat(path, &st) != 0)
        return -1;
    if (S_ISSOCK(st.st_mode)) {
        struct sockaddr_un addr;
        int fd = socket(AF_UNIX, SOCK_STREAM, 0);
        if (fd < 0)
            return -1;
        memset(&addr, 0, sizeof(addr));
        addr.sun_family = AF_UNIX;
        strncpy(addr.sun_path, path, sizeof(addr.sun_path) - 1);
        if (connect(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
            close(fd);
            return -1;
        }
        return fd;
    }
    return open(path, O_RDWR | O_NOCTTY);
}

JNIEXPORT jint JNICALL Java_com_teltelio_sbas_GNSSJni_gpsOnOff(JNIEnv *env, jclass cls, jint val) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_teltelio_sbas_GNSSJni_jniOpenDev(JNIEnv *env, jclass cls, jstring devName, jint baudRate) {
    char path[4096];
    const char *dev = (*env)->GetStringUTFChars(env, devName, NULL);
    map_path(dev, path, sizeof(path));
    (*env)->ReleaseStringUTFChars(env, devName, dev);
    return open_path(path);
}

JNIEXPORT jint JNICALL Java_com_teltelio_sbas_GNSSJni_jniCloseDev(JNIEnv *env, jclass cls, jint fd) {
    return close(fd);
}

/* Returns what has come within a short wait, 0 when nothing came, -1 on an error. */
JNIEXPORT jint JNICALL Java_com_teltelio_sbas_GNSSJni_jniMinRead(JNIEnv *env, jclass cls, jbyteArray buf, jint reqSize, jint fd) {
    struct pollfd pfd = { fd, POLLIN, 0 };
    char data[4096];
    int ready = poll(&pfd, 1, READ_WAIT_MS);
    ssize_t n;
    if (ready <= 0)
        return ready < 0 && errno != EINTR ? -1 : 0;
    if (reqSize > (jint) sizeof(data))
        reqSize = sizeof(data);
    n = read(fd, data, reqSize);
    if (n < 0)
        return errno == EAGAIN || errno == EINTR ? 0 : -1;
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buf, 0, (jsize) n, (const jbyte *) data);
    return (jint) n;
}

JNIEXPORT jint JNICALL Java_com_teltelio_sbas_GNSSJni_jniWrite(JNIEnv *env, jclass cls, jbyteArray buf, jint wrtSize, jint fd) {
    jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
    jint done = 0;
    while (done < wrtSize) {
        ssize_t n = write(fd, data + done, wrtSize - done);
        if (n < 0) {
            if (errno == EINTR)
                continue;
            break;
        }
        done += (jint) n;
    }
    (*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
    return done;
}
