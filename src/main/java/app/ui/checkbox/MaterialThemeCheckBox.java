package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.u_2;
import androidx.core.widget.c_2;

import com.google.android.material.internal.p_2;

import ia.b_2;
import ia.k_2;
import ia.l_2;

/**
 * 主题CheckBox
 *
 */
public class MaterialThemeCheckBox extends u_2 {
  private ColorStateList themeColorsTintList;

  /**
   * Each row pairs with the colour at the same index in getMaterialThemeColorsTintList. The four
   * rows cover every enabled/checked combination.
   */
  private static final int[][] STATE_LIST = {
      new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
      new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
  };

  
  private static final int DEF_STYLE_RES = k_2.t;

  private boolean useMaterialThemeColors;

  public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, b_2.Q);
  }
  
  /**
   * Built once and cached, so later calls reuse it and theme colour changes after the first call
   * are not picked up.
   */
  private ColorStateList getMaterialThemeColorsTintList() {
    if (themeColorsTintList == null) {
      int colorPrimary = pa.a_2.d(this, b_2.i);
      int colorSecondary = pa.a_2.d(this, b_2.l);
      int colorSurface = pa.a_2.d(this, b_2.o);

      int[][] states = STATE_LIST;
      int[] colors = new int[states.length];
      colors[0] = pa.a_2.j(colorSurface, colorPrimary, 1f);
      colors[1] = pa.a_2.j(colorSurface, colorSecondary, 0.54f);
      colors[2] = pa.a_2.j(colorSurface, colorSecondary, 0.38f);
      colors[3] = pa.a_2.j(colorSurface, colorSecondary, 0.38f);
      themeColorsTintList = new ColorStateList(states, colors);
    }
    return themeColorsTintList;
  }

  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Reapplies the theme tint on attach only while the flag is set and c_2.b returns null for
    // this view.
    if (useMaterialThemeColors && c_2.b(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      c_2.d(this, getMaterialThemeColorsTintList());
    } else {
      c_2.d(this, null);
    }
  }

  public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    super(db.a_2.c(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
    // From here on the context handed to super is used, not the caller's argument.
    context = getContext();

    TypedArray a = p_2.i(context, attrs, l_2.x4, defStyleAttr,
    DEF_STYLE_RES);

    if (a.hasValue(l_2.y4)) {
      c_2.d(
          this,
          wa.c_2.a(context, a, l_2.y4));
    }
    useMaterialThemeColors = a.getBoolean(l_2.z4, false);
    a.recycle();
  }
}
