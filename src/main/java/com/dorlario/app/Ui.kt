/*
 * The small view kit that every screen builds its UI from in code: columns, rows, labels,
 * buttons, fields and chat bubbles in DORLARIO's dark colours.
 */
package com.dorlario.app

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Colours are ARGB values written as Long literals and narrowed with toInt(), because a literal
 * with the top alpha byte set is larger than Int.MAX_VALUE. BG, TEXT, MUTED and BAD are public so
 * screens and tests can compare against them; ChatTest, for example, checks that an error label's
 * colour equals BAD.
 */
object Ui {
    val BG = 0xFF101418.toInt()
    val TEXT = 0xFFECEFF1.toInt()
    val MUTED = 0xFF90A4AE.toInt()
    val BAD = 0xFFFF6B6B.toInt()
    private val GOLD = 0xFFE0B040.toInt()
    private val PANEL = 0xFF1E2730.toInt()
    private val MINE = 0xFF23415A.toInt()

    /**
     * Multiplies by the screen density and adds 0.5 before truncating, so positive values round to
     * the nearest pixel. For example, 10 dp at density 1.75 gives 17.5 + 0.5 = 18.0, which becomes
     * 18 px.
     */
    fun dp(ctx: Context, value: Int): Int = (value * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Each call builds a fresh GradientDrawable, so no two views share one drawable's mutable
     * state. The radius is given in dp and converted to pixels here.
     */
    fun rounded(color: Int, ctx: Context, radiusDp: Int = 12): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(ctx, radiusDp).toFloat()
    }

    /**
     * The single pad value is applied in dp to all four sides.
     */
    fun column(ctx: Context, pad: Int = 16): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, pad), dp(ctx, pad), dp(ctx, pad), dp(ctx, pad))
    }

    fun row(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Passing the view's current typeface keeps its font family and only adds bold.
     */
    fun title(ctx: Context, text: String, size: Float = 22f): TextView = TextView(ctx).apply {
        this.text = text
        textSize = size
        setTextColor(GOLD)
        setTypeface(typeface, Typeface.BOLD)
    }

    fun label(ctx: Context, text: String, muted: Boolean = false, size: Float = 15f,
              gold: Boolean = false): TextView = TextView(ctx).apply {
        this.text = text
        textSize = size
        // Gold takes precedence over muted when both flags are set; with neither flag the normal
        // text colour is used.
        setTextColor(if (gold) GOLD else if (muted) MUTED else TEXT)
    }

    fun button(ctx: Context, text: String, primary: Boolean = true, onClick: () -> Unit): Button =
        Button(ctx).apply {
            this.text = text
            // Turning off all caps keeps labels exactly as given, so tests can look buttons up by
            // texts such as "Talk" or "Unpair".
            isAllCaps = false
            // A primary button has dark text on gold, and a secondary one has light text on the
            // panel colour.
            setTextColor(if (primary) BG else TEXT)
            background = rounded(if (primary) GOLD else PANEL, ctx, 10)
            // The lambda drops the clicked View, so callers pass a plain no-argument action.
            setOnClickListener { onClick() }
        }

    /**
     * kind is an android.text.InputType bitmask and defaults to plain text. The field always stays
     * on a single line.
     */
    fun field(ctx: Context, hint: String, text: String = "", kind: Int = android.text.InputType.TYPE_CLASS_TEXT): EditText =
        EditText(ctx).apply {
            this.hint = hint
            setText(text)
            inputType = kind
            setSingleLine(true)
            setTextColor(TEXT)
            setHintTextColor(MUTED)
            background = rounded(PANEL, ctx, 8)
            setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
        }

    /** Full-width layout params with a top margin of [top] dp. */
    fun spaced(ctx: Context, top: Int = 8): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(ctx, top) }

    /**
     * mine selects the darker blue for the user's own lines and the panel colour otherwise. No
     * gravity or margins are set here, so the caller's layout params decide alignment.
     */
    fun bubble(ctx: Context, text: String, mine: Boolean): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 16f
        setTextColor(TEXT)
        background = rounded(if (mine) MINE else PANEL, ctx, 14)
        setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
    }

    /** Keeps the content view clear of the status and navigation bars. */
    fun fitSystemBars(activity: Activity) {
        // If the activity has no content view to find, the method returns without effect.
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        content.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(android.view.WindowInsets.Type.systemBars())
            // The bar insets replace any padding the content view already had on all four sides.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Asks for insets now, so the listener runs immediately rather than only on the next inset
        // change.
        content.requestApplyInsets()
    }
}
