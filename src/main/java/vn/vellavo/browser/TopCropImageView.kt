/*
 * Applies a uniform scale of view width over image width through the image matrix, with no
 * translation, so the picture's top-left corner stays at the view's origin. The scale is
 * recomputed both when layout assigns a frame and when a bitmap arrives after layout.
 */
package vn.vellavo.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.widget.ImageView

/** ImageView neo ảnh theo đỉnh: co giãn cho vừa chiều rộng, phần dưới bị cắt. */
class TopCropImageView(context: Context) : ImageView(context) {
    /**
     * The image matrix only takes effect when the scale type is MATRIX.
     */
    init { scaleType = ImageView.ScaleType.MATRIX }
    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        drawable?.let { d ->
            if (d.intrinsicWidth > 0) imageMatrix = Matrix().apply { val s = (r - l).toFloat() / d.intrinsicWidth; setScale(s, s) }
        }
        return super.setFrame(l, t, r, b)
    }
    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Before the first layout the width is 0, so this is skipped and setFrame applies the
        // scale later.
        if (bm != null && width > 0) imageMatrix = Matrix().apply { val s = width.toFloat() / bm.width; setScale(s, s) }
    }
}
