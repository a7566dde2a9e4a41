/*
 * Builds QR code bitmaps with ZXing. Each can carry a rounded logo in the middle, a colored
 * rounded border, and a wrapped text block placed around or over the code.
 * createQRCodeWithPositionedText first calls createQRCodeBitmap, which runs encodeQRCode, then
 * overlayLogo, then addRoundedBorder. It then calls drawPositionedText. That method sizes the text
 * with a StaticLayout whose wrap width comes from computeTextWidth, gets the canvas geometry from
 * computeLayoutParams, and paints the background box and the text. No state is shared: every step
 * returns a new bitmap and leaves its input untouched. The preset methods only fix the styling and
 * pick a position.
 */
package com.galdalio.clash.view.zixing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * QR Code generation utility with flexible text positioning.
 */
public class QRCodeWithPositionedTextUtil {

    /**
     * Positions where text can be drawn relative to the QR code.
     */
    public enum TextPosition {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        CENTER // Text overlaps the QR code
    }

    /**
     * Creates a QR code with text at default position (bottom).
     */
    public static Bitmap createQRCodeWithBottomText(String content, int size, Bitmap logo, String text) {
        // The presets share a 20 px blue border with radius 25, 36 px text with 20 px padding and
        // a 10 px gap. Only the position differs, and the center preset also changes the colors.
        return createQRCodeWithPositionedText(
                content, size, logo, 20, Color.BLUE, 25,
                text, Color.BLACK, 36, Color.WHITE, 20,
                TextPosition.BOTTOM, 10
        );
    }

    /**
     * Creates a QR code with text at top position.
     */
    public static Bitmap createQRCodeWithTopText(String content, int size, Bitmap logo, String text) {
        return createQRCodeWithPositionedText(
                content, size, logo, 20, Color.BLUE, 25,
                text, Color.BLACK, 36, Color.WHITE, 20,
                TextPosition.TOP, 10
        );
    }

    /**
     * Creates a QR code with text at left position.
     */
    public static Bitmap createQRCodeWithLeftText(String content, int size, Bitmap logo, String text) {
        return createQRCodeWithPositionedText(
                content, size, logo, 20, Color.BLUE, 25,
                text, Color.BLACK, 36, Color.WHITE, 20,
                TextPosition.LEFT, 10
        );
    }

    /**
     * Creates a QR code with text at right position.
     */
    public static Bitmap createQRCodeWithRightText(String content, int size, Bitmap logo, String text) {
        return createQRCodeWithPositionedText(
                content, size, logo, 20, Color.BLUE, 25,
                text, Color.BLACK, 36, Color.WHITE, 20,
                TextPosition.RIGHT, 10
        );
    }

    /**
     * Creates a QR code with text overlapping the center of the code.
     */
    public static Bitmap createQRCodeWithCenterText(String content, int size, Bitmap logo, String text) {
        // The margin is 0 because computeLayoutParams ignores it for CENTER, where the canvas
        // stays the size of the code.
        return createQRCodeWithPositionedText(
                content, size, logo, 20, Color.BLUE, 25,
                text, Color.WHITE, 36, Color.argb(180, 0, 0, 0), 20,
                TextPosition.CENTER, 0
        );
    }

    /**
     * Creates a QR code with fully customizable parameters and text position.
     */
    public static Bitmap createQRCodeWithPositionedText(
            String content, int size, Bitmap logo,
            int borderWidth, int borderColor, float cornerRadius,
            String text, int textColor, int textSize, int textBgColor, int textPadding,
            TextPosition textPosition, int textMargin) {
        // Any exception, such as a WriterException from encoding or an invalid bitmap size, is
        // printed and turned into null, so callers must check the result.
        try {
            Bitmap qrBitmap = createQRCodeBitmap(content, size, logo, borderWidth, borderColor, cornerRadius);

            // Null or empty text returns the bordered code unchanged, so its transparent outer
            // corners are kept; with text, those corners are painted white by drawPositionedText.
            if (text == null || text.isEmpty()) {
                return qrBitmap;
            }

            return drawPositionedText(qrBitmap, text, textColor, textSize, textBgColor, textPadding, textPosition, textMargin);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap createQRCodeBitmap(
            String content, int size, Bitmap logo,
            int borderWidth, int borderColor, float cornerRadius) throws WriterException {
        // Here size is the final outer size. The code is encoded at size minus twice the border,
        // and addRoundedBorder adds the border back on each side. For example, size 500 with
        // border 20 encodes at 460 and ends at 500, provided ZXing returns exactly the requested
        // width.
        int margin = borderWidth * 2;
        Bitmap qrCode = encodeQRCode(content, size - margin);

        // The logo is laid on before the border is added, so it is centered on the code itself
        // rather than on the bordered image.
        if (logo != null) {
            qrCode = overlayLogo(qrCode, logo);
        }

        if (borderWidth > 0) {
            qrCode = addRoundedBorder(qrCode, borderWidth, borderColor, cornerRadius);
        }

        return qrCode;
    }

    public static Bitmap encodeQRCode(String content, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level H is the strongest QR error correction, which lets the code still decode with its
        // middle covered by the logo and its white circle.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // The quiet zone is one module wide instead of ZXing's default of four, which keeps the
        // code large within the requested size.
        hints.put(EncodeHintType.MARGIN, 1);

        BitMatrix bitMatrix = new MultiFormatWriter().encode(
                content, BarcodeFormat.QR_CODE, size, size, hints
        );

        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Each pixel is set one by one: black where the matrix bit is set, white elsewhere. A
        // 460×460 matrix means 211,600 setPixel calls.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }

        return bitmap;
    }

    public static Bitmap overlayLogo(Bitmap qrCode, Bitmap logo) {
        int qrWidth = qrCode.getWidth();
        int qrHeight = qrCode.getHeight();

        // The logo is scaled to a fifth of each side, so a logo that is not square gets stretched.
        // A 460×460 code gives a 92×92 logo with a corner radius of 23.
        int logoWidth = qrWidth / 5;
        int logoHeight = qrHeight / 5;
        logo = Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, true);
        logo = toRoundedBitmap(logo, logoWidth / 4);

        Bitmap result = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(qrCode, 0, 0, null);

        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.WHITE);
        bgPaint.setAntiAlias(true);
        // The white circle clears the modules behind the logo. Its radius runs 5 px past the
        // logo's half-width, for example 51 px for a 92 px logo.
        int bgRadius = logoWidth / 2 + 5;
        canvas.drawCircle(qrWidth / 2, qrHeight / 2, bgRadius, bgPaint);

        // Integer halves center the logo. With 460 and 92 the top-left is at (184, 184).
        canvas.drawBitmap(logo, (qrWidth / 2) - (logoWidth / 2), (qrHeight / 2) - (logoHeight / 2), null);

        return result;
    }

    public static Bitmap addRoundedBorder(Bitmap qrCode, int borderWidth, int borderColor, float cornerRadius) {
        int qrWidth = qrCode.getWidth();
        int qrHeight = qrCode.getHeight();

        // The border adds borderWidth to every side. The result starts fully transparent, so the
        // area outside the outer rounded rectangle stays transparent.
        int totalWidth = qrWidth + (borderWidth * 2);
        int totalHeight = qrHeight + (borderWidth * 2);

        Bitmap result = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setAntiAlias(true);

        RectF borderRect = new RectF(0, 0, totalWidth, totalHeight);
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);

        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.WHITE);
        bgPaint.setAntiAlias(true);

        RectF innerRect = new RectF(
                borderWidth,
                borderWidth,
                totalWidth - borderWidth,
                totalHeight - borderWidth
        );
        // The inner white rectangle is inset by the border width and its radius is reduced by the
        // same amount, so both curves stay concentric. With the defaults that radius is 25 − 20 =
        // 5.
        canvas.drawRoundRect(innerRect, cornerRadius - borderWidth, cornerRadius - borderWidth, bgPaint);

        // The code is drawn last, at the inset, so it covers the white fill and leaves only the
        // rounded ring visible.
        canvas.drawBitmap(qrCode, borderWidth, borderWidth, null);

        return result;
    }

    /**
     * Returns the wrap width for the text as a share of the code width. A 500 px code gives 400
     * for TOP or BOTTOM, 200 for LEFT or RIGHT, 250 for the corner positions and 300 for CENTER.
     */
    public static int computeTextWidth(int qrWidth, TextPosition position) {
        double ratio;
        switch (position) {
            case LEFT:
            case RIGHT:
                ratio = 0.4;
                break;
            case TOP_LEFT:
            case TOP_RIGHT:
            case BOTTOM_LEFT:
            case BOTTOM_RIGHT:
                ratio = 0.5;
                break;
            case CENTER:
                ratio = 0.6;
                break;
            default:
                ratio = 0.8;
                break;
        }
        return (int) (qrWidth * ratio);
    }

    /**
     * The width and height passed in already include padding. The result gives the canvas size,
     * the top-left of the code (offset) and the center of the text box. For example, TOP with a
     * 500×500 code, a box 84 high and a margin of 10 gives a 500×594 canvas, the code at y 94 and
     * the box centered at y 42.
     */
    public static QRCodeLayoutParams computeLayoutParams(
            int qrWidth, int qrHeight, int textWidth, int textHeight,
            TextPosition position, int margin) {
        QRCodeLayoutParams params = new QRCodeLayoutParams();

        switch (position) {
            case TOP:
                params.width = qrWidth;
                params.height = qrHeight + textHeight + margin;
                params.offsetX = 0;
                params.offsetY = textHeight + margin;
                params.centerX = qrWidth / 2;
                params.centerY = textHeight / 2;
                break;
            case BOTTOM:
                params.width = qrWidth;
                params.height = qrHeight + textHeight + margin;
                params.offsetX = 0;
                params.offsetY = 0;
                params.centerX = qrWidth / 2;
                params.centerY = qrHeight + margin + textHeight / 2;
                break;
            case LEFT:
                params.width = qrWidth + textWidth + margin;
                params.height = qrHeight;
                params.offsetX = textWidth + margin;
                params.offsetY = 0;
                params.centerX = textWidth / 2;
                params.centerY = qrHeight / 2;
                break;
            case RIGHT:
                params.width = qrWidth + textWidth + margin;
                params.height = qrHeight;
                params.offsetX = 0;
                params.offsetY = 0;
                params.centerX = qrWidth + margin + textWidth / 2;
                params.centerY = qrHeight / 2;
                break;
            // In the corner positions the canvas keeps the code's width. The box is aligned to the
            // left or right edge by placing its center half a box width in from that edge.
            case TOP_LEFT:
                params.width = qrWidth;
                params.height = qrHeight + textHeight + margin;
                params.offsetX = 0;
                params.offsetY = textHeight + margin;
                params.centerX = textWidth / 2;
                params.centerY = textHeight / 2;
                break;
            case TOP_RIGHT:
                params.width = qrWidth;
                params.height = qrHeight + textHeight + margin;
                params.offsetX = 0;
                params.offsetY = textHeight + margin;
                params.centerX = qrWidth - textWidth / 2;
                params.centerY = textHeight / 2;
                break;
            case BOTTOM_LEFT:
                params.width = qrWidth;
                params.height = qrHeight + textHeight + margin;
                params.offsetX = 0;
                params.offsetY = 0;
                params.centerX = textWidth / 2;
                params.centerY = qrHeight + margin + textHeight / 2;
                break;
            case BOTTOM_RIGHT:
                params.width = qrWidth;
                params.height = qrHeight + textHeight + margin;
                params.offsetX = 0;
                params.offsetY = 0;
                params.centerX = qrWidth - textWidth / 2;
                params.centerY = qrHeight + margin + textHeight / 2;
                break;
            case CENTER:
                params.width = qrWidth;
                params.height = qrHeight;
                params.offsetX = 0;
                params.offsetY = 0;
                params.centerX = qrWidth / 2;
                params.centerY = qrHeight / 2;
                break;
            // This mirrors BOTTOM; every enum value already has its own case.
            default:
                params.width = qrWidth;
                params.height = qrHeight + textHeight + margin;
                params.offsetX = 0;
                params.offsetY = 0;
                params.centerX = qrWidth / 2;
                params.centerY = qrHeight + margin + textHeight / 2;
                break;
        }

        return params;
    }

    public static Bitmap drawPositionedText(
            Bitmap qrCode, String text, int textColor, int textSize, int bgColor, int textPadding,
            TextPosition position, int textMargin) {
        int qrWidth = qrCode.getWidth();
        int qrHeight = qrCode.getHeight();

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);

        // Layout.getWidth returns the width the layout was built with, not its widest line. So the
        // box is always the computed width plus padding, whatever the text length: 400 + 40 = 440
        // for a 500 px BOTTOM code.
        int textWidth = computeTextWidth(qrWidth, position);

        StaticLayout staticLayout = new StaticLayout(
                text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false
        );

        int actualTextWidth = staticLayout.getWidth();
        // The height grows with the number of wrapped lines, and twice the padding is then added
        // to give the box height.
        int textHeight = staticLayout.getHeight();

        int contentTextWidth = actualTextWidth + (textPadding * 2);
        int contentTextHeight = textHeight + (textPadding * 2);

        QRCodeLayoutParams layout = computeLayoutParams(
                qrWidth, qrHeight, contentTextWidth, contentTextHeight, position, textMargin
        );

        Bitmap result = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // The white fill covers the margin and any space beside the code, and it also fills the
        // transparent corners left by addRoundedBorder.
        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(qrCode, layout.offsetX, layout.offsetY, null);

        // Only a color of exactly 0 (Color.TRANSPARENT) skips the box. Other fully transparent
        // colors still go through drawTextBackground.
        if (bgColor != Color.TRANSPARENT) {
            drawTextBackground(canvas, layout, contentTextWidth, contentTextHeight, bgColor, textPadding, position);
        }

        // The text is drawn after the background so that it sits on top of the box.
        drawTextLayout(canvas, staticLayout, layout, contentTextWidth, contentTextHeight, position);

        return result;
    }

    public static void drawTextBackground(
            Canvas canvas, QRCodeLayoutParams layout,
            int textWidth, int textHeight, int bgColor, int padding, TextPosition position) {
        Paint bgPaint = new Paint();
        bgPaint.setColor(bgColor);
        bgPaint.setAntiAlias(true);
        // setAlpha replaces whatever alpha bgColor carried, so every box is drawn at alpha 220.
        // That includes the alpha-180 color the center preset passes.
        bgPaint.setAlpha(220);

        // The box is centered on the layout center using integer halves, so an odd width or height
        // loses one pixel.
        RectF bgRect = new RectF(
                layout.centerX - textWidth / 2,
                layout.centerY - textHeight / 2,
                layout.centerX + textWidth / 2,
                layout.centerY + textHeight / 2
        );

        // The corner radius is a tenth of the shorter side; a 440×82 box gets 8.2.
        float cornerRadius = Math.min(textWidth, textHeight) * 0.1f;
        canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, bgPaint);
    }

    public static void drawTextLayout(
            Canvas canvas, StaticLayout staticLayout, QRCodeLayoutParams layout,
            int textWidth, int textHeight, TextPosition position) {
        // save and restore keep the rotate and translate below from leaking into the caller's
        // canvas.
        canvas.save();

        float textCenterX = layout.centerX;
        // textTop is the layout center minus half the text height, without padding, so the padding
        // ends up split evenly above and below the text.
        float textTop = layout.centerY - staticLayout.getHeight() / 2;

        // LEFT rotates the canvas −90° and RIGHT +90°, both around the top-center of the text. The
        // translation after that is applied in the rotated frame, offset by half the layout height
        // and half its width.
        if (position == TextPosition.LEFT || position == TextPosition.RIGHT) {
            if (position == TextPosition.LEFT) {
                canvas.rotate(-90, textCenterX, textTop);
            } else {
                canvas.rotate(90, textCenterX, textTop);
            }

            float translateX = textCenterX - staticLayout.getHeight() / 2;
            float translateY = textTop - staticLayout.getWidth() / 2;
            canvas.translate(translateX, translateY);
        } else {
            // The layout is translated so its middle is the box's middle, at textTop.
            float translateX = textCenterX - staticLayout.getWidth() / 2;
            float translateY = textTop;
            canvas.translate(translateX, translateY);
        }

        staticLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * An opaque rounded rectangle is painted first as a mask. SRC_IN then keeps the bitmap's
     * pixels only where the mask has coverage, so the corners become transparent. overlayLogo
     * passes a quarter of the logo width as the radius.
     */
    public static Bitmap toRoundedBitmap(Bitmap bitmap, float cornerRadius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * A mutable holder filled by computeLayoutParams and read by the drawing methods. width and
     * height size the output canvas, offsetX and offsetY place the code's top-left, and centerX
     * and centerY mark the center of the text box.
     */
    public static class QRCodeLayoutParams {
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
        public int centerX;
        public int centerY;
    }
}
