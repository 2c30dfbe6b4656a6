/*
 * Loads a photo from a content URI on a background thread, records its stored pixel size and EXIF
 * orientation, and produces either a downsampled upright preview or a full-resolution
 * perspective-corrected crop. read must come first: it reads only the header and EXIF tag, and
 * each later preview or crop call reopens the URI and decodes again. Crop corners are normalized
 * to 0..1 in display orientation and are mapped back to stored pixels through
 * ImageOrientationTransform. Bitmaps that fail partway are recycled before the error is rethrown.
 */
package com.elteren.yueji;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

final class OcrImage {

 final int width;
 final int height;
 /**
  * Raw EXIF orientation tag; width and height are the stored, unrotated pixel size.
  */
 final int exif;

 private final ContentResolver resolver;
 private final Uri uri;

 private OcrImage(ContentResolver resolver, Uri uri, int width, int height, int exif) {
  this.resolver = resolver;
  this.uri = uri;
  this.width = width;
  this.height = height;
  this.exif = exif;
 }

 /**
  * Throws on the main looper's thread, so the decoding entry points that call it first cannot
  * block the UI.
  */
 static void requireWorker() {
  if (Looper.myLooper() == Looper.getMainLooper()) {
   throw new IllegalStateException("图片处理需要后台线程");
  }
 }

 /**
  * Opens the URI twice: once with inJustDecodeBounds to get the size without allocating pixels,
  * then for ExifInterface. An unreadable EXIF stream is ignored and orientation stays
  * ORIENTATION_NORMAL.
  */
 static OcrImage read(ContentResolver resolver, Uri uri) throws Exception {
  requireWorker();
  BitmapFactory.Options bounds = new BitmapFactory.Options();
  bounds.inJustDecodeBounds = true;
  try (InputStream in = resolver.openInputStream(uri)) {
   if (in == null) throw new Exception("无法打开图片");
   BitmapFactory.decodeStream(in, null, bounds);
  }
  // A non-positive size means the header could not be parsed, so the input is rejected as
  // unsupported.
  if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new Exception("图片格式不受支持");
  int exif = ExifInterface.ORIENTATION_NORMAL;
  try (InputStream in = resolver.openInputStream(uri)) {
   if (in != null) exif = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
  } catch (IOException ignored) {
  }
  return new OcrImage(resolver, uri, bounds.outWidth, bounds.outHeight, exif);
 }

 Bitmap preview() throws Exception {
  requireWorker();
  int sample = 1;
  while (Math.max(width / sample, height / sample) > 2000) sample *= 2;
  Bitmap decoded = null;
  try {
   decoded = decode(sample);
   // Reference 0 applies only the EXIF orientation. When no change is needed, transform returns
   // the same bitmap, which must not be recycled.
   Bitmap result = transform(decoded, exif, 0);
   if (result != decoded) decoded.recycle();
   return result;
  } catch (OutOfMemoryError e) {
   if (decoded != null && !decoded.isRecycled()) decoded.recycle();
   throw new Exception("图片处理内存不足，请关闭其他图片后重试", e);
  } catch (Exception e) {
   if (decoded != null && !decoded.isRecycled()) decoded.recycle();
   throw e;
  }
 }

 // 从内存中的图片字节生成预览：读头取尺寸，按目标上限采样解码。
 static Bitmap preview(byte[] jpeg, int maxEdge) throws Exception {
  requireWorker();
  BitmapFactory.Options bounds = new BitmapFactory.Options();
  bounds.inJustDecodeBounds = true;
  BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
  if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new Exception("图片无法读取");
  BitmapFactory.Options opt = new BitmapFactory.Options();
  opt.inSampleSize = 1;
  // For example, with maxEdge 1000, a 3000x2000 image stops at sample 4 and decodes to 750x500.
  while (Math.max(bounds.outWidth / opt.inSampleSize, bounds.outHeight / opt.inSampleSize) > maxEdge)
   opt.inSampleSize *= 2;
  Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opt);
  if (bitmap == null) throw new Exception("图片无法读取");
  return bitmap;
 }

 private Bitmap decode(int sample) throws Exception {
  BitmapFactory.Options opt = new BitmapFactory.Options();
  opt.inSampleSize = sample;
  opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
  try (InputStream in = resolver.openInputStream(uri)) {
   if (in == null) throw new Exception("无法打开图片");
   Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
   if (bitmap == null) throw new Exception("无法读取图片");
   return bitmap;
  }
 }

 /**
  * Rotates the unit-square corners into upright positions, then scales them to the output size,
  * swapping width and height when the axes swap (400x300 becomes 300x400). setPolyToPoly then maps
  * the source rectangle onto those corners.
  */
 static Matrix matrix(int sourceWidth, int sourceHeight, int exif, int reference) {
  float[] normalizedCorners = new float[]{0, 0, 1, 0, 1, 1, 0, 1};
  normalizedCorners = ImageOrientationTransform.upright(normalizedCorners, exif, reference);
  boolean swap = ImageOrientationTransform.swapsAxes(exif, reference);
  for (int i = 0; i < 8; i += 2) {
   normalizedCorners[i] *= swap ? sourceHeight : sourceWidth;
   normalizedCorners[i + 1] *= swap ? sourceWidth : sourceHeight;
  }
  float[] source = new float[]{0, 0, sourceWidth, 0, sourceWidth, sourceHeight, 0, sourceHeight};
  Matrix result = new Matrix();
  result.setPolyToPoly(source, 0, normalizedCorners, 0, 4);
  return result;
 }

 static Bitmap transform(Bitmap source, int exif, int reference) {
  requireWorker();
  // Orientations outside FLIP_HORIZONTAL..ROTATE_270, such as normal or undefined, combined with
  // no reference rotation, need no matrix.
  if ((exif < ExifInterface.ORIENTATION_FLIP_HORIZONTAL || exif > ExifInterface.ORIENTATION_ROTATE_270) && reference == 0)
   return source;
  return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix(source.getWidth(), source.getHeight(), exif, reference), true);
 }

 Bitmap crop(float[] corners, int viewOrientation) throws Exception {
  requireWorker();
  boolean swap = ImageOrientationTransform.swapsAxes(exif, viewOrientation);
  int displayWidth = swap ? height : width;
  int displayHeight = swap ? width : height;
  float[] pixels = corners.clone();
  for (int i = 0; i < 8; i += 2) {
   pixels[i] *= displayWidth;
   pixels[i + 1] *= displayHeight;
  }
  // Averages opposite edges: a top edge of 1000 px and a bottom edge of 900 px give an output
  // width of 950.
  int outputWidth = Math.max(1, Math.round((edge(pixels, 0, 1) + edge(pixels, 3, 2)) / 2));
  int outputHeight = Math.max(1, Math.round((edge(pixels, 0, 3) + edge(pixels, 1, 2)) / 2));
  // 原图与输出图同时驻留内存，超出堆预算时提前拒绝
  Runtime runtime = Runtime.getRuntime();
  // The budget is the lesser of two thirds of the maximum heap and the remaining heap minus 24
  // MiB. Source and output are each counted at 4 bytes per ARGB_8888 pixel.
  long heapAvailable = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
  long sourceBytes = width * 4L * height, outputBytes = outputWidth * 4L * outputHeight;
  long totalBudget = Math.min(runtime.maxMemory() * 2 / 3, heapAvailable - (24L << 20));
  if (sourceBytes + outputBytes > totalBudget) throw new Exception("原图过大，当前内存无法按原始清晰度保存，请选择较小的图片");
  // Maps the display corners into stored-image coordinates, so the matrix warps the
  // undecoded-orientation full bitmap directly into the output rectangle.
  float[] source = ImageOrientationTransform.source(corners, exif, viewOrientation);
  for (int i = 0; i < 8; i += 2) {
   source[i] *= width;
   source[i + 1] *= height;
  }
  Matrix matrix = new Matrix();
  // Returns false when the four points cannot define a mapping, for example collinear corners.
  if (!matrix.setPolyToPoly(source, 0, new float[]{0, 0, outputWidth, 0, outputWidth, outputHeight, 0, outputHeight}, 0, 4))
   throw new Exception("票根四角无法拉正，请重新调整");
  Bitmap bitmap = null, output = null;
  try {
   bitmap = decode(1);
   output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
   Canvas canvas = new Canvas(output);
   // The white fill shows wherever no source pixel lands, such as corners placed outside the
   // image.
   canvas.drawColor(Color.WHITE);
   canvas.drawBitmap(bitmap, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
   return output;
  } catch (OutOfMemoryError e) {
   if (output != null) output.recycle();
   throw new Exception("原图处理内存不足，请选择较小的图片", e);
  } catch (Throwable e) {
   if (output != null) output.recycle();
   throw e;
  } finally {
   // The full-size decode is always recycled. The output is recycled only on failure; otherwise it
   // is returned to the caller.
   if (bitmap != null) bitmap.recycle();
  }
 }

 /**
  * Distance between corner a and corner b in the interleaved x,y array.
  */
 private static float edge(float[] p, int a, int b) {
  return (float) Math.hypot(p[a * 2] - p[b * 2], p[a * 2 + 1] - p[b * 2 + 1]);
 }
}
