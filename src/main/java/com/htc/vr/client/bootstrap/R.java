package com.htc.vr.client.bootstrap;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static final int fade_in = 0x7f010000;

    public static final int fade_out = 0x7f010001;
  }

  public static final class string {
    private string() {}

    public static final int wvr_vr_mode_component = 0x7f070013;
  }

  public static final class style {
    private style() {}

    public static final int Animation_Activity_fade_in_out = 0x7f080000;

    public static final int Theme_WaveVR_Black = 0x7f080002;
  }
}
