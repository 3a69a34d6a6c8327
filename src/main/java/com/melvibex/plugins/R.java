package com.melvibex.plugins;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int adCardBg = 2130968603;

    public static int adStar = 2130968604;

    public static int adStarSecondary = 2130968605;

    public static int adSub = 2130968606;

    public static int adTitle = 2130968607;
  }

  public static final class dimen {
    private dimen() {
    }

    public static int native_banner_height = 2131034252;

    public static int native_banner_icon = 2131034253;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ad_rounded_background = 2131099744;

    public static int bg_ad_badge = 2131099798;

    public static int bg_icon_circle = 2131099799;

    public static int bg_native_banner = 2131099800;

    public static int bg_native_cta = 2131099801;

    public static int button_rounded_background = 2131099810;

    public static int close_rounded_background = 2131099811;

    public static int ic_close_circle = 2131099841;

    public static int ic_default_ad_icon = 2131099842;
  }

  public static final class id {
    private id() {
    }

    public static int ad_advertiser = 2131165251;

    public static int ad_app_icon = 2131165252;

    public static int ad_body = 2131165254;

    public static int ad_call_to_action = 2131165255;

    public static int ad_headline = 2131165258;

    public static int ad_image = 2131165260;

    public static int ad_layout = 2131165261;

    public static int ad_media = 2131165262;

    public static int ad_stars = 2131165265;

    public static int ad_time_close = 2131165266;

    public static int ad_time_group = 2131165267;

    public static int ad_time_remaining = 2131165268;

    public static int native_ad_view = 2131165627;
  }

  public static final class layout {
    private layout() {
    }

    public static int ad_banner_layout = 2131361820;

    public static int ad_native_layout = 2131361821;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Zen_Ad_Immersive = 2131689745;
  }
}
