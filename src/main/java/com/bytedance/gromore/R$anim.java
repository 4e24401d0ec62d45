/*
 * Holds a fixed table of int animation identifiers, one public static final field per name, for
 * other code to read by name. Most fields get constant initializers, but nine cj_pay fields are
 * blank finals filled by the static block, so callers only see those values at run time. No
 * methods act on any of the values.
 */
package com.bytedance.gromore;

public final class R$anim {
  public static final int abc_fade_in = 0x7f010000;

  public static final int abc_fade_out = 0x7f010001;

  public static final int abc_grow_fade_in_from_bottom = 0x7f010002;

  public static final int abc_popup_enter = 0x7f010003;

  public static final int abc_popup_exit = 0x7f010004;

  public static final int abc_shrink_fade_out_from_bottom = 0x7f010005;

  public static final int abc_slide_in_bottom = 0x7f010006;

  public static final int abc_slide_in_top = 0x7f010007;

  public static final int abc_slide_out_bottom = 0x7f010008;

  public static final int abc_slide_out_top = 0x7f010009;

  public static final int abc_tooltip_enter = 0x7f01000a;

  public static final int abc_tooltip_exit = 0x7f01000b;

  /**
   * Every value in the class is distinct, but the numbering jumps from 0x7f01000b to 0x7f01001a
   * here, so fields next to each other are not always numbered one apart.
   */
  public static final int bullet_bottom_dialog_enter = 0x7f01001a;

  public static final int bullet_bottom_dialog_exit = 0x7f01001b;

  public static final int cj_pay_activity_add_in_animation;

  public static final int cj_pay_activity_fade_in_animation;

  public static final int cj_pay_activity_fade_out_animation;

  public static final int cj_pay_activity_remove_out_animation;

  /**
   * This constant and 0x7f010023 below sit between the values the static block assigns (0x7f01001f
   * before it, 0x7f010021 after it), so the whole cj_pay group forms one ordered run from
   * 0x7f01001c to 0x7f010026.
   */
  public static final int cj_pay_expo_easeout_interpolator = 0x7f010020;

  public static final int cj_pay_fragment_down_out_animation;

  public static final int cj_pay_fragment_up_in_animation;

  public static final int cj_pay_quadratic_easein_interpolator = 0x7f010023;

  public static final int cj_pay_slide_in_from_bottom_with_bezier;

  public static final int cj_pay_slide_out_to_bottom_with_bezier;

  public static final int cj_pay_slide_right_in;

  public static final int ec_alpha_in = 0x7f01002d;

  public static final int ec_alpha_out = 0x7f01002e;

  public static final int ec_base_enter = 0x7f01002f;

  public static final int ec_base_exit = 0x7f010030;

  public static final int ec_bottom_in = 0x7f010031;

  public static final int ec_bottom_out = 0x7f010032;

  public static final int ec_commerce_activity_in = 0x7f010033;

  public static final int ec_commerce_activity_out = 0x7f010034;

  public static final int ec_commerce_pre_out = 0x7f010035;

  public static final int ec_pop_bottom_in = 0x7f010036;

  public static final int ec_pop_bottom_out = 0x7f010037;

  public static final int ec_pop_slide_in = 0x7f010038;

  public static final int ec_pop_slide_out = 0x7f010039;

  public static final int ec_slide_in = 0x7f01003a;

  public static final int ec_slide_out = 0x7f01003b;

  public static final int ec_zoom_in = 0x7f01003c;

  public static final int ec_zoom_out = 0x7f01003d;

  public static final int shopping_popup_fade_in = 0x7f010049;

  public static final int shopping_popup_fade_out = 0x7f01004a;

  // Assigned at class initialization, so these are not compile-time constants.
  static {
    // These fields are not constant variables, so they cannot serve as switch case labels. Another
    // class that reads one gets it by initializing this class, rather than having the number
    // inlined.
    cj_pay_activity_add_in_animation = 0x7f01001c;
    cj_pay_activity_fade_in_animation = 0x7f01001d;
    cj_pay_activity_fade_out_animation = 0x7f01001e;
    cj_pay_activity_remove_out_animation = 0x7f01001f;
    cj_pay_fragment_down_out_animation = 0x7f010021;
    cj_pay_fragment_up_in_animation = 0x7f010022;
    cj_pay_slide_in_from_bottom_with_bezier = 0x7f010024;
    cj_pay_slide_out_to_bottom_with_bezier = 0x7f010025;
    cj_pay_slide_right_in = 0x7f010026;
  }

  /**
   * A private constructor on a final class stops any instance from being made; the class only
   * holds static values.
   */
  private R$anim() {}
}
