/*
 * Draws an animated circular status indicator: a tinted inner disc, a blurred rotating aura, three
 * stacked glow strokes, a rotating sweep-gradient ring and centered status text, painted in that
 * order so later layers sit on top. Four infinite animators write rotation, counter-rotation,
 * breathing alpha and hue offset into fields that onDraw reads on every frame. Only the rotation
 * animator invalidates, so its redraws carry the other three changes too. setStatus swaps the text
 * and base color, and every layer derives its hue-shifted colors from that base. Animators start
 * in init, are cancelled on detach and restarted on reattach.
 */
package com.example.parking_reminder

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

class StatusGlowRingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Pixels per dp; every size in onDraw is multiplied by it, so 8 * dp on a density of 2.0 gives
     * a 16 px ring.
     */
    private val dp = resources.displayMetrics.density
    /**
     * Pixels per sp, used only for the text size so it follows the user's font scale.
     */
    private val sp = resources.displayMetrics.scaledDensity

    /**
     * Base color before hue drift; replaced by setStatus.
     */
    private var ringColor: Int = Color.parseColor("#30D158")
    private var statusText: String = ""

    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val auraPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Animation state
    private var rotationAngle = 0f
    /**
     * Aura rotation in degrees, running from 360 down to 0 so the aura turns against the ring.
     */
    private var secondaryAngle = 0f
    /**
     * Intensity multiplier for the fill edge, aura, glow and text glow alphas; the animator keeps
     * it between 0.3 and 1.0.
     */
    private var breathAlpha = 0.6f
    private var hueShift = 0f // hue-shift degrees for dynamic color

    private var rotationAnimator: ValueAnimator? = null
    private var breathAnimator: ValueAnimator? = null
    private var secondaryAnimator: ValueAnimator? = null
    private var hueAnimator: ValueAnimator? = null

    init {
        // BlurMaskFilter has no effect under hardware acceleration, so the view renders in a
        // software layer for the blurred layers to show.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // Animators start at construction, so on the first attach onAttachedToWindow sees rotation
        // running and does not start a second set.
        startAnimations()
    }

    /**
     * Takes effect on the next frame, because each draw pass recomputes its colors from ringColor
     * plus the current hue drift.
     */
    fun setStatus(text: String, color: Int) {
        statusText = text
        ringColor = color
        invalidate()
    }

    private fun startAnimations() {
        // Continuous rotation — one full orbit every 12s
        rotationAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 12000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                rotationAngle = it.animatedValue as Float
                // This is the only invalidate among the animators; breathing, secondary rotation
                // and hue changes show up on the redraws it triggers.
                invalidate()
            }
            start()
        }

        // Breathing glow — linear back-and-forth pulse between 0.3 and 1.0
        breathAnimator = ValueAnimator.ofFloat(0.3f, 1.0f).apply {
            duration = 3500
            repeatCount = ValueAnimator.INFINITE
            // REVERSE runs each cycle 0.3→1.0 and then 1.0→0.3, so one full breath takes 7 s.
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
            addUpdateListener {
                breathAlpha = it.animatedValue as Float
            }
            start()
        }

        // Secondary slow rotation for the aura layer (counter-rotating for depth)
        secondaryAnimator = ValueAnimator.ofFloat(360f, 0f).apply {
            duration = 20000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                secondaryAngle = it.animatedValue as Float
            }
            start()
        }

        // Slow hue-shift — subtle ±25° hue drift for a living, dynamic color feel
        hueAnimator = ValueAnimator.ofFloat(-25f, 25f).apply {
            duration = 8000
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
            addUpdateListener {
                hueShift = it.animatedValue as Float
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling stops the infinite animators from invalidating a detached view.
        rotationAnimator?.cancel()
        breathAnimator?.cancel()
        secondaryAnimator?.cancel()
        hueAnimator?.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A running rotation animator means the set is still live; after a detach has cancelled
        // it, a fresh set of four animators replaces the old references.
        if (rotationAnimator?.isRunning != true) {
            startAnimations()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val cx = width / 2f
        val cy = height / 2f
        val ringWidth = 8 * dp
        // Leaves a 36 dp margin for the aura and glow strokes that spread outside the ring; a
        // 300×400 dp view gives a radius of 150 − 36 = 114 dp.
        val radius = min(cx, cy) - 36 * dp

        // 1. Tinted inner fill
        drawInnerFill(canvas, cx, cy, radius, ringWidth)

        // 2. Soft blurred aura behind the ring
        drawBlurredAura(canvas, cx, cy, radius)

        // 3. Outer glow layers (behind the ring)
        drawGlowLayers(canvas, cx, cy, radius, ringWidth)

        // 4. Gradient ring (sweep gradient)
        drawGradientRing(canvas, cx, cy, radius, ringWidth)

        // 5. Status text
        drawStatusText(canvas, cx, cy)
    }

    /**
     * Shifts the hue of a color by the given degrees and returns the new color.
     */
    private fun shiftHue(color: Int, degrees: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Adding 360 before the modulo keeps negative offsets in range: hue 10 with −25 gives (10
        // − 25 + 360) % 360 = 345, and hue 350 with +25 gives 15.
        hsv[0] = (hsv[0] + degrees + 360f) % 360f
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    /** Returns the current dynamically-shifted base color */
    private fun activeColor(): Int = shiftHue(ringColor, hueShift)

    /** Returns a secondary accent color offset by +60° hue for gradient scheme */
    private fun accentColor(): Int = shiftHue(ringColor, hueShift + 60f)

    private fun drawInnerFill(canvas: Canvas, cx: Float, cy: Float, radius: Float, ringWidth: Float) {
        // Stops at the ring's inner edge so the fill does not sit under the ring stroke.
        val fillRadius = radius - ringWidth / 2f
        val base = activeColor()
        val r = Color.red(base)
        val g = Color.green(base)
        val bl = Color.blue(base)

        fillPaint.style = Paint.Style.FILL
        // Paints are fields reused across frames, so the mask filter is cleared explicitly.
        fillPaint.maskFilter = null

        // Radial gradient: faint tint at center, stronger breathing tint at the edge
        val centerAlpha = 2
        val midAlpha = 7
        // Follows the breath: 0.3 gives 11 and 1.0 gives 38, while the center and middle stops
        // stay fixed at 2 and 7.
        val edgeAlpha = (breathAlpha * 0.15f * 255).toInt().coerceIn(0, 255)

        fillPaint.shader = RadialGradient(
            cx, cy, fillRadius,
            intArrayOf(
                Color.argb(centerAlpha, r, g, bl),
                Color.argb(midAlpha, r, g, bl),
                Color.argb(edgeAlpha, r, g, bl)
            ),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, fillRadius, fillPaint)
        fillPaint.shader = null
    }

    private fun drawBlurredAura(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        val base = activeColor()
        val accent = accentColor()
        val br = Color.red(base); val bg = Color.green(base); val bb = Color.blue(base)
        val ar = Color.red(accent); val ag = Color.green(accent); val ab = Color.blue(accent)

        // Breath 1.0 gives 114, with c2 at 68; breath 0.3 gives 34, with c2 at 20.
        val auraAlpha = (breathAlpha * 0.45f * 255).toInt().coerceIn(0, 255)
        val c1 = Color.argb(auraAlpha, br, bg, bb)
        val c2 = Color.argb((auraAlpha * 0.6f).toInt().coerceIn(0, 255), ar, ag, ab)

        // Rotating sweep gradient for aura — base fades → base → accent → base → base fades
        val sweep = SweepGradient(
            cx, cy,
            intArrayOf(Color.argb(0, br, bg, bb), c1, c2, c1, Color.argb(0, br, bg, bb)),
            floatArrayOf(0f, 0.2f, 0.5f, 0.8f, 1f)
        )
        // Both gradient ends are transparent, so stops 0 and 1 meet without a seam. Rotating the
        // shader's local matrix about the center turns the gradient, not the circle, and moves the
        // bright arc by secondaryAngle.
        val m = Matrix()
        m.postRotate(secondaryAngle, cx, cy)
        sweep.setLocalMatrix(m)

        auraPaint.style = Paint.Style.STROKE
        auraPaint.strokeWidth = 24 * dp
        auraPaint.shader = sweep
        // A 16 dp blur spreads the 24 dp stroke into a haze; the shader and filter are cleared
        // afterwards so the shared paint starts clean next frame.
        auraPaint.maskFilter = BlurMaskFilter(16 * dp, BlurMaskFilter.Blur.NORMAL)
        canvas.drawCircle(cx, cy, radius, auraPaint)
        auraPaint.shader = null
        auraPaint.maskFilter = null
    }

    private fun drawGlowLayers(canvas: Canvas, cx: Float, cy: Float, radius: Float, ringWidth: Float) {
        val base = activeColor()
        glowPaint.style = Paint.Style.STROKE
        glowPaint.color = base
        // A shader would override the plain color, so it is cleared.
        glowPaint.shader = null

        // Outer glow — wide and very soft (3 layers, outermost first)
        val outerAlpha = (breathAlpha * 255).toInt()

        // At full breath outerAlpha is 255, giving layer alphas 35, 71 and 114 from outermost to
        // innermost, so each layer is narrower, less blurred and more opaque than the one before.
        glowPaint.strokeWidth = ringWidth * 3.0f
        // Alpha is set after color because assigning color also replaces the paint's alpha.
        glowPaint.alpha = (outerAlpha * 0.14f).toInt().coerceIn(0, 255)
        glowPaint.maskFilter = BlurMaskFilter(16 * dp, BlurMaskFilter.Blur.NORMAL)
        canvas.drawCircle(cx, cy, radius, glowPaint)

        // Middle glow
        glowPaint.strokeWidth = ringWidth * 2.2f
        glowPaint.alpha = (outerAlpha * 0.28f).toInt().coerceIn(0, 255)
        glowPaint.maskFilter = BlurMaskFilter(10 * dp, BlurMaskFilter.Blur.NORMAL)
        canvas.drawCircle(cx, cy, radius, glowPaint)

        // Inner glow — tight halo hugging the ring
        glowPaint.strokeWidth = ringWidth * 1.5f
        glowPaint.alpha = (outerAlpha * 0.45f).toInt().coerceIn(0, 255)
        glowPaint.maskFilter = BlurMaskFilter(6 * dp, BlurMaskFilter.Blur.NORMAL)
        canvas.drawCircle(cx, cy, radius, glowPaint)
    }

    private fun drawGradientRing(canvas: Canvas, cx: Float, cy: Float, radius: Float, ringWidth: Float) {
        ringPaint.style = Paint.Style.STROKE
        ringPaint.strokeWidth = ringWidth
        ringPaint.maskFilter = null

        val base = activeColor()
        val accent = accentColor()
        val br = Color.red(base);     val bg = Color.green(base);     val bb = Color.blue(base)

        val fadeStart = Color.argb(50, br, bg, bb)
        val mid       = Color.argb(140, br, bg, bb)
        val brightMid = Color.argb(255, br, bg, bb)
        // Blends each channel 55% toward white: a channel of 100 becomes 100 + 155 × 0.55 = 185,
        // the ring's brightest highlight at stop 0.5.
        val peak      = Color.argb(255, (br + (255 - br) * 0.55f).toInt().coerceIn(0, 255),
            (bg + (255 - bg) * 0.55f).toInt().coerceIn(0, 255),
            (bb + (255 - bb) * 0.55f).toInt().coerceIn(0, 255))

        // Colors mirror around stop 0.5 and are dim at both ends, so the ring shows one bright arc
        // with accent bands at 0.20 and 0.80, and the 0/1 seam matches.
        val sweep = SweepGradient(
            cx, cy,
            intArrayOf(
                fadeStart, mid, accent, brightMid, peak,
                brightMid, accent, mid, fadeStart
            ),
            floatArrayOf(0f, 0.08f, 0.20f, 0.35f, 0.50f, 0.65f, 0.80f, 0.92f, 1f)
        )

        val m = Matrix()
        // Rotating by rotationAngle carries the bright arc once around the ring per 12 s cycle.
        m.postRotate(rotationAngle, cx, cy)
        sweep.setLocalMatrix(m)

        ringPaint.shader = sweep
        ringPaint.setShadowLayer(0f, 0f, 0f, 0) // Remove shadow (glow layers handle that)
        canvas.drawCircle(cx, cy, radius, ringPaint)
        ringPaint.shader = null
    }

    private fun drawStatusText(canvas: Canvas, cx: Float, cy: Float) {
        // Nothing is drawn, not even the glow passes, until setStatus supplies non-empty text.
        if (statusText.isEmpty()) return

        val base = activeColor()
        textPaint.textSize = 18f * sp
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textPaint.letterSpacing = 0.22f

        // Ascent is negative and descent positive, so subtracting half their sum from cy centers
        // the glyphs vertically, with the baseline below cy.
        val textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f

        // Ambient glow — very soft so text stays readable over the ring
        textPaint.color = base
        // Three passes with shrinking blur (18, 8, 3 dp) and rising alpha (25, 55, 90 at full
        // breath) build a halo that tightens toward the glyph edges.
        textPaint.alpha = (25 * breathAlpha).toInt().coerceIn(0, 255)
        textPaint.maskFilter = BlurMaskFilter(18f * dp, BlurMaskFilter.Blur.NORMAL)
        // Clears the shadow left by the previous frame's main text pass, which would otherwise
        // also be drawn under each glow pass.
        textPaint.setShadowLayer(0f, 0f, 0f, 0)
        canvas.drawText(statusText, cx, textY, textPaint)

        textPaint.alpha = (55 * breathAlpha).toInt().coerceIn(0, 255)
        textPaint.maskFilter = BlurMaskFilter(8 * dp, BlurMaskFilter.Blur.NORMAL)
        canvas.drawText(statusText, cx, textY, textPaint)

        textPaint.alpha = (90 * breathAlpha).toInt().coerceIn(0, 255)
        textPaint.maskFilter = BlurMaskFilter(3 * dp, BlurMaskFilter.Blur.NORMAL)
        canvas.drawText(statusText, cx, textY, textPaint)

        // Main text — white with a soft colored shadow for readability
        textPaint.color = Color.WHITE
        textPaint.alpha = 255
        textPaint.maskFilter = null
        // The shadow reuses the hue-shifted base at alpha 180, offset 1 dp down and blurred 4 dp,
        // so the white text keeps an edge over the bright ring.
        textPaint.setShadowLayer(4 * dp, 0f, 1 * dp, Color.argb(180, Color.red(base), Color.green(base), Color.blue(base)))
        canvas.drawText(statusText, cx, textY, textPaint)
    }
}
