/*
 * Provides a CheckBox that can tint its box with colors from the current theme. The constructor
 * wraps the context with a theme overlay, applies any buttonTint given in XML, and reads the
 * useMaterialThemeColors flag. That flag takes effect only on attach, when no tint is set, or
 * through setUseMaterialThemeColors. The tint list is built lazily once and cached.
 */
package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

/**
 * 主题CheckBox
 *
 */
public class MaterialThemeCheckBox extends AppCompatCheckBox {
  /**
   * Built on first use and then reused, so it is not rebuilt if the theme changes afterwards.
   */
  private ColorStateList themeColorsTintList;

  /**
   * The order must match the indexes filled in getMaterialThemeColorsTintList: enabled checked,
   * enabled unchecked, disabled checked, disabled unchecked.
   */
  private static final int[][] STATE_LIST = {
      new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
      new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
  };

  
  /**
   * Default style used for attributes that neither the layout nor the theme sets.
   */
  private static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;

  /**
   * Read from XML in the constructor and changed by the setter; onAttachedToWindow checks it.
   */
  private boolean useMaterialThemeColors;

  public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
    // Constructor used by layout inflation; passes checkboxStyle as the default style attribute.
    this(context, attrs, R.attr.checkboxStyle);
  }
  
  private ColorStateList getMaterialThemeColorsTintList() {
    if (themeColorsTintList == null) {
      int colorPrimary = MaterialColors.getColor(this, R.attr.colorControlActivated);
      int colorSecondary = MaterialColors.getColor(this, R.attr.colorOnSurface);
      int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);

      int[][] states = STATE_LIST;
      int[] colors = new int[states.length];
      // Each color is laid over the surface color with an alpha: checked and enabled gets the
      // activated color at full strength, unchecked and enabled gets on-surface at 0.54, and both
      // disabled states get on-surface at 0.38.
      colors[0] = MaterialColors.layer(colorSurface, colorPrimary, 1f);
      colors[1] = MaterialColors.layer(colorSurface, colorSecondary, 0.54f);
      colors[2] = MaterialColors.layer(colorSurface, colorSecondary, 0.38f);
      colors[3] = MaterialColors.layer(colorSurface, colorSecondary, 0.38f);
      themeColorsTintList = new ColorStateList(states, colors);
    }
    return themeColorsTintList;
  }

  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Reapplies the theme tint on attach only while the flag is set and no button tint is set.
    if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Clearing the tint also removes any buttonTint the constructor applied from XML.
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }

  public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    // The overlay is applied before super so that the theme overlay attributes take effect.
    // getContext then returns the wrapped context, and the attributes are read from it.
    super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
    context = getContext();

    TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialCheckBox, defStyleAttr,
    DEF_STYLE_RES);

    // A tint from XML is applied right away, and its presence keeps onAttachedToWindow from
    // replacing it with the theme tint.
    if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
      CompoundButtonCompat.setButtonTintList(
          this,
          MaterialResources.getColorStateList(context, a, R.styleable.MaterialCheckBox_buttonTint));
    }
    useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
    // The TypedArray is recycled only after both attributes have been read.
    a.recycle();
  }
}
