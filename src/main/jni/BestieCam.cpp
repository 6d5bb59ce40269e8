// libBestieCam: native side of NativeFunc.java. Photo slots, skin beauty, filter merge,
// slim warp, blemish heal and face detection, built on OpenCV.
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <mutex>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>
#include <opencv2/photo.hpp>

using namespace cv;

namespace {

// Slots hold the Java ARGB ints as they are, which on a little-endian CPU is BGRA byte order.
// 0: photo as loaded, 1: photo when the edit mode started, 2: working result, 3: second layer.
Mat slots[4];
std::string cacheFolder, faceModelPath;
CascadeClassifier faceModel;
std::mutex mtx;

// Runs f under the lock; an OpenCV error is logged instead of crashing the JVM.
template <class F> void guarded(F f) {
    std::lock_guard<std::mutex> lock(mtx);
    try {
        f();
    } catch (const std::exception& e) {
        fprintf(stderr, "BestieCam: %s\n", e.what());
    }
}

bool valid(int s) { return s >= 0 && s < 4 && !slots[s].empty(); }

Mat bgrOf(const Mat& bgra) {
    Mat m;
    cvtColor(bgra, m, COLOR_BGRA2BGR);
    return m;
}

// Writes bgr into dst (a slot or a region of one) with the alpha channel of alphaFrom.
void putBGR(const Mat& bgr, const Mat& alphaFrom, Mat dst) {
    std::vector<Mat> ch;
    split(bgr, ch);
    ch.emplace_back();
    extractChannel(alphaFrom, ch.back(), 3);
    Mat out;
    merge(ch, out);
    out.copyTo(dst);
}

// src + (proc - src) * w, w being a one-channel float weight 0..1.
Mat blend(const Mat& src, const Mat& proc, const Mat& w) {
    Mat s, p, w3, out;
    src.convertTo(s, CV_32F);
    proc.convertTo(p, CV_32F);
    merge(std::vector<Mat>{w, w, w}, w3);
    Mat r = s + (p - s).mul(w3);
    r.convertTo(out, CV_8U);
    return out;
}

// Applies the tone curve f (0..1 -> 0..1) to every channel.
template <class F> Mat curve(const Mat& bgr, F f) {
    Mat lut(1, 256, CV_8U), out;
    for (int i = 0; i < 256; i++) lut.at<uchar>(i) = saturate_cast<uchar>(255 * f(i / 255.0));
    LUT(bgr, lut, out);
    return out;
}

// Weight 0..1 of skin-coloured pixels (a Cr/Cb box), cleaned of specks and softened.
Mat skinWeight(const Mat& bgr) {
    Mat ycc, m;
    cvtColor(bgr, ycc, COLOR_BGR2YCrCb);
    inRange(ycc, Scalar(0, 133, 77), Scalar(255, 173, 127), m);
    int k = std::max(3, std::min(bgr.cols, bgr.rows) / 100) | 1;
    morphologyEx(m, m, MORPH_OPEN, getStructuringElement(MORPH_ELLIPSE, Size(k, k)));
    m.convertTo(m, CV_32F, 1.0 / 255);
    GaussianBlur(m, m, Size(2 * k + 1, 2 * k + 1), 0);
    return m;
}

// Edge-preserving (bilateral) smoothing of the skin; intensity 1..100.
Mat smoothSkin(const Mat& bgr, const Mat& skin, int intensity) {
    double t = intensity / 100.0;
    int d = std::clamp(std::min(bgr.cols, bgr.rows) / 60, 5, 15);
    Mat smooth;
    bilateralFilter(bgr, smooth, d, 20 + 60 * t, d);
    return blend(bgr, smooth, skin * t);
}

// Lifts the brightness of the skin with a log curve; intensity 1..100.
Mat whitenSkin(const Mat& bgr, const Mat& skin, int intensity) {
    double beta = 1 + intensity / 100.0 * 4;
    Mat lit = curve(bgr, [&](double v) { return std::log(v * (beta - 1) + 1) / std::log(beta); });
    return blend(bgr, lit, skin);
}

// Raises the exposure of the whole photo with a gamma curve; intensity 1..100.
Mat exposure(const Mat& bgr, int intensity) {
    double g = 1 / (1 + intensity / 50.0);
    return curve(bgr, [&](double v) { return std::pow(v, g); });
}

}  // namespace

#define JNI_FN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_prinotra_android_BestieCam_NativeFunc_##name

JNI_FN(void, setCacheFolder)(JNIEnv* env, jclass, jstring folder) {
    if (!folder) return;
    const char* s = env->GetStringUTFChars(folder, nullptr);
    guarded([&] {
        cacheFolder = s;
        faceModelPath.clear();  // reload the face model from the new folder
    });
    env->ReleaseStringUTFChars(folder, s);
}

JNI_FN(void, exit)(JNIEnv*, jclass) {
    guarded([&] {
        for (Mat& m : slots) m.release();
        faceModel = CascadeClassifier();
        faceModelPath.clear();
    });
}

JNI_FN(void, init)(JNIEnv*, jclass, jint w, jint h) {
    if (w <= 0 || h <= 0) return;
    guarded([&] {
        for (Mat& m : slots) m = Mat(h, w, CV_8UC4, Scalar::all(0));
    });
}

JNI_FN(void, setRowPixels)(JNIEnv* env, jclass, jint slot, jint row, jintArray pixels) {
    if (!pixels) return;
    guarded([&] {
        if (!valid(slot) || row < 0 || row >= slots[slot].rows) return;
        jsize n = std::min<jsize>(env->GetArrayLength(pixels), slots[slot].cols);
        env->GetIntArrayRegion(pixels, 0, n, slots[slot].ptr<jint>(row));
    });
}

JNI_FN(void, getRowPixels)(JNIEnv* env, jclass, jint slot, jint row, jintArray pixels) {
    if (!pixels) return;
    guarded([&] {
        if (!valid(slot) || row < 0 || row >= slots[slot].rows) return;
        jsize n = std::min<jsize>(env->GetArrayLength(pixels), slots[slot].cols);
        env->SetIntArrayRegion(pixels, 0, n, slots[slot].ptr<jint>(row));
    });
}

JNI_FN(void, onStartEditor)(JNIEnv*, jclass, jint) {
    guarded([&] {
        if (!valid(1)) return;
        slots[1].copyTo(slots[2]);
        slots[1].copyTo(slots[3]);
    });
}

JNI_FN(void, onEndEditor)(JNIEnv*, jclass, jint keep) {
    guarded([&] {
        if (!valid(1) || !valid(2)) return;
        if (keep) slots[2].copyTo(slots[1]);
        else slots[1].copyTo(slots[2]);
    });
}

JNI_FN(jint, facialDetect)(JNIEnv* env, jclass, jfloatArray points, jint maxFaces) {
    int count = 0;
    if (!points) return 0;
    guarded([&] {
        if (!valid(0) || cacheFolder.empty()) return;
        std::string path = cacheFolder + "/frontalface.xml";
        if (path != faceModelPath) {  // load lazily: the app writes the model file in the background
            if (!faceModel.load(path)) return;
            faceModelPath = path;
        }
        Mat gray;
        cvtColor(slots[0], gray, COLOR_BGRA2GRAY);
        double scale = std::min(1.0, 800.0 / std::max(gray.cols, gray.rows));
        if (scale < 1) resize(gray, gray, Size(), scale, scale, INTER_AREA);
        equalizeHist(gray, gray);
        int minSide = std::max(20, std::min(gray.cols, gray.rows) / 20);
        std::vector<Rect> faces;
        faceModel.detectMultiScale(gray, faces, 1.1, 3, 0, Size(minSide, minSide));
        std::sort(faces.begin(), faces.end(), [](const Rect& a, const Rect& b) { return a.area() > b.area(); });
        count = std::min<int>({(int)faces.size(), (int)maxFaces, (int)(env->GetArrayLength(points) / 4)});
        std::vector<jfloat> out;
        for (int i = 0; i < count; i++) {
            const Rect& f = faces[i];
            out.insert(out.end(), {(jfloat)(f.x / scale), (jfloat)(f.y / scale),
                                   (jfloat)(f.br().x / scale), (jfloat)(f.br().y / scale)});
        }
        if (count > 0) env->SetFloatArrayRegion(points, 0, (jsize)out.size(), out.data());
    });
    return std::max(count, 0);
}

// Reads slot src, writes slot src + 1. kind 0 smooths skin, 1 whitens skin, 2 exposure.
JNI_FN(void, procBeautySkin)(JNIEnv*, jclass, jint src, jint kind, jint intensity) {
    guarded([&] {
        int dst = src + 1;
        if (!valid(src) || !valid(dst)) return;
        intensity = std::clamp((int)intensity, 0, 100);
        if (intensity == 0) {
            slots[src].copyTo(slots[dst]);
            return;
        }
        Mat bgr = bgrOf(slots[src]), out;
        if (kind == 2) {
            out = exposure(bgr, intensity);
        } else {
            Mat skin = skinWeight(bgr);
            out = kind == 0 ? smoothSkin(bgr, skin, intensity) : whitenSkin(bgr, skin, intensity);
        }
        putBGR(out, slots[src], slots[dst]);
    });
}

// Slot 2 = slot base blended towards slot 3 by intensity / 255.
JNI_FN(void, procMergeFilter)(JNIEnv*, jclass, jint base, jint intensity) {
    guarded([&] {
        if (!valid(base) || !valid(2) || !valid(3)) return;
        double a = std::clamp((int)intensity, 0, 255) / 255.0;
        addWeighted(slots[base], 1 - a, slots[3], a, 0, slots[2]);
    });
}

// step 1: slot 2 = slot 0 retouched (smoothed and lightly whitened skin); step -1 ends it.
JNI_FN(void, procAutoRetouch)(JNIEnv*, jclass, jint step, jint, jint) {
    guarded([&] {
        if (step < 0 || !valid(0) || !valid(2)) return;
        Mat bgr = bgrOf(slots[0]), skin = skinWeight(bgr);
        Mat out = whitenSkin(smoothSkin(bgr, skin, 60), skin, 15);
        putBGR(out, slots[0], slots[2]);
    });
}

// Local warp pushing the pixels around (x1, y1) towards (x2, y2). side 0: hand stroke on
// slot 2 (slot 3 keeps the previous state); side 1: restart slot 2 from slot 1; side 2: go on.
JNI_FN(void, procImageSlim)(JNIEnv*, jclass, jint x1, jint y1, jint x2, jint y2, jint side) {
    guarded([&] {
        if (!valid(2)) return;
        if (side == 0 && valid(3)) slots[2].copyTo(slots[3]);
        if (side == 1 && valid(1)) slots[1].copyTo(slots[2]);
        Mat& img = slots[2];
        double mx = x2 - x1, my = y2 - y1, m2 = mx * mx + my * my;
        if (m2 < 1) return;
        double r = std::max(2 * std::sqrt(m2), std::min(img.cols, img.rows) / 20.0), r2 = r * r;
        int ri = (int)std::ceil(r);
        Rect roi = Rect(x1 - ri, y1 - ri, 2 * ri + 1, 2 * ri + 1) & Rect(0, 0, img.cols, img.rows);
        if (roi.empty()) return;
        Mat mapX(roi.size(), CV_32F), mapY(roi.size(), CV_32F);
        for (int y = 0; y < roi.height; y++) {
            for (int x = 0; x < roi.width; x++) {
                double px = roi.x + x, py = roi.y + y;
                double d2 = (px - x1) * (px - x1) + (py - y1) * (py - y1), k = 0;
                if (d2 < r2) k = std::pow((r2 - d2) / (r2 - d2 + m2), 2);
                mapX.at<float>(y, x) = (float)(px - k * mx);
                mapY.at<float>(y, x) = (float)(py - k * my);
            }
        }
        Mat src = img.clone(), part = img(roi);
        remap(src, part, mapX, mapY, INTER_LINEAR, BORDER_REPLICATE);
    });
}

// Heals the size x size square with top-left (x, y) in slot 2 where the ALPHA_8 mask is set:
// the masked area is inpainted from the skin around it and blended in by the mask's alpha.
JNI_FN(void, procImageHeal)(JNIEnv* env, jclass, jint, jint, jint x, jint y, jint size, jint,
                            jbyteArray mask) {
    if (!mask || size <= 0) return;
    jsize len = env->GetArrayLength(mask);
    if (len < size * size) return;
    std::vector<uchar> buf(len);
    env->GetByteArrayRegion(mask, 0, len, (jbyte*)buf.data());
    guarded([&] {
        if (!valid(2)) return;
        if (valid(3)) slots[2].copyTo(slots[3]);
        Mat& img = slots[2];
        Rect full(0, 0, img.cols, img.rows), area = Rect(x, y, size, size) & full;
        if (area.empty()) return;
        Mat m = Mat(size, size, CV_8U, buf.data(), len / size)(area - Point(x, y));
        double peak;
        minMaxLoc(m, nullptr, &peak);
        if (peak <= 0) return;
        int pad = size / 2 + 2;
        Rect ctx = Rect(x - pad, y - pad, size + 2 * pad, size + 2 * pad) & full;
        Rect inner = area - ctx.tl();
        Mat hole = Mat::zeros(ctx.size(), CV_8U), bgr = bgrOf(img(ctx)), fixed;
        hole(inner).setTo(255, m > 0);
        inpaint(bgr, hole, fixed, std::max(3, size / 8), INPAINT_TELEA);
        Mat w;
        m.convertTo(w, CV_32F, 1.0 / peak);
        putBGR(blend(bgr(inner), fixed(inner), w), img(area), img(area));
    });
}
