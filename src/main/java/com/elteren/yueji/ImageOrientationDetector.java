/*
 * Finds which of the four quarter-turn rotations of a bitmap reads as upright text by running
 * Chinese text recognition on each rotation and scoring the results through ImageOrientationScore.
 * detect must run on a worker thread and takes ownership of the source bitmap. On success it
 * returns the rotated copy and recycles the source if a new bitmap was made. On a recognition
 * failure it returns the source unrotated with a warning, and on an out-of-memory error it
 * recycles the source and throws a checked exception. The chosen rotation's recognized text is
 * returned as well.
 */
package com.elteren.yueji;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

final class ImageOrientationDetector {
	private ImageOrientationDetector() {}

	/**
	 * rotation is the applied angle in degrees (0, 90, 180 or 270). warning stays null unless a
	 * probe or the whole detection failed, and text can be null.
	 */
	static final class Result {
		final Bitmap bitmap;
		final Text text;
		final int rotation;
		final String warning;

		Result(Bitmap bitmap, Text text, int rotation, String warning) {
			this.bitmap = bitmap;
			this.text = text;
			this.rotation = rotation;
			this.warning = warning;
		}
	}

	static Result detect(Bitmap source) throws Exception {
		OcrImage.requireWorker();
		TextRecognizer recognizer = null;
		// keep records that the source has gone into a Result; the finally block recycles the
		// source only when keep is still false.
		boolean keep = false;
		try {
			recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
			Text[] texts = new Text[4];
			ImageOrientationScore.Quality[] qualities = new ImageOrientationScore.Quality[4];
			String probeWarning = null;
			// Run OCR on each of the four rotations and keep the best-scoring one
			for (int turn = 0; turn < 4; turn++) {
				int rotation = turn * 90;
				Bitmap probe = null;
				try {
					probe = OcrImage.transform(source, 1, rotation);
					texts[turn] = await(recognizer.process(InputImage.fromBitmap(probe, 0)));
					qualities[turn] = quality(texts[turn], probe.getWidth(), probe.getHeight());
				} catch (ExecutionException ignored) {
					probeWarning = "方向识别未完成，已保留当前方向";
				} finally {
					// Probes are freed right away; transform can return the source itself, which
					// must survive for the final transform.
					if (probe != null && probe != source) probe.recycle();
				}
			}
			int best = ImageOrientationScore.choose(qualities);
			// Re-transforms the source at the chosen angle because every probe has already been
			// recycled.
			Bitmap oriented = OcrImage.transform(source, 1, best * 90);
			if (oriented != source) {
				source.recycle();
			}
			keep = true;
			return new Result(oriented, texts[best], best * 90, probeWarning);
		} catch (OutOfMemoryError e) {
			throw new Exception("图片识别内存不足，请选择较小的图片", e);
		} catch (Exception ignored) {
			keep = true;
			return new Result(source, null, 0, "方向识别失败，已保留当前方向，可手动旋转");
		} finally {
			if (recognizer != null) recognizer.close();
			if (!keep && !source.isRecycled()) source.recycle();
		}
	}

	/**
	 * Blocks until the task finishes, retrying after each interrupt and restoring the interrupt
	 * flag before returning or rethrowing; task failures surface from Tasks.await as
	 * ExecutionException.
	 */
	private static Text await(Task<Text> task) throws ExecutionException {
		boolean interrupted = false;
		while (true) {
			Text text;
			try {
				text = Tasks.await(task);
			} catch (InterruptedException ignored) {
				interrupted = true;
				continue;
			} catch (Throwable e) {
				if (interrupted) Thread.currentThread().interrupt();
				throw e;
			}
			// Restore the interrupt flag swallowed while waiting
			if (interrupted) Thread.currentThread().interrupt();
			return text;
		}
	}

	/**
	 * Flattens every line that has a bounding box into a score line tagged with its block index,
	 * stopping once 160 lines are collected.
	 */
	private static ImageOrientationScore.Quality quality(Text text, int width, int height) {
		List<ImageOrientationScore.Line> lines = new ArrayList<>();
		int index = 0;
		for (Text.TextBlock block : text.getTextBlocks()) {
			for (Text.Line line : block.getLines()) {
				Rect bounds = line.getBoundingBox();
				if (bounds != null) {
					lines.add(new ImageOrientationScore.Line(
							line.getText(), bounds.left, bounds.top,
							bounds.right, bounds.bottom, line.getAngle(),
							line.getConfidence(), index, uprightGlyphRatio(line)));
				}
				if (lines.size() >= 160) break;
			}
			// The index advances once per block, so lines from the same block share an index.
			index++;
			if (lines.size() >= 160) break;
		}
		return ImageOrientationScore.evaluate(lines, width, height);
	}

	/**
	 * Returns the share of glyphs whose angle counts as upright. An element without symbols counts
	 * each code point at the element's angle, and blank symbols or NaN and infinite angles are
	 * skipped. For example, 2 upright of 3 valid gives about 0.667, and NaN means nothing was
	 * valid.
	 */
	private static float uprightGlyphRatio(Text.Line line) {
		int valid = 0;
		int upright = 0;
		for (Text.Element element : line.getElements()) {
			List<Text.Symbol> symbols = element.getSymbols();
			if (symbols.isEmpty()) {
				if (!Float.isNaN(element.getAngle()) && !Float.isInfinite(element.getAngle())) {
					int count = element.getText().codePointCount(0, element.getText().length());
					valid += count;
					if (ImageOrientationScore.isUpright(element.getAngle())) {
						upright += count;
					}
				}
				continue;
			}
			for (Text.Symbol symbol : symbols) {
				if (symbol.getText().trim().isEmpty()) continue;
				if (!Float.isNaN(symbol.getAngle()) && !Float.isInfinite(symbol.getAngle())) {
					valid++;
					if (ImageOrientationScore.isUpright(symbol.getAngle())) {
						upright++;
					}
				}
			}
		}
		return valid == 0 ? Float.NaN : (float) upright / valid;
	}
}
