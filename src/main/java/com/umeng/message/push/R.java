package com.umeng.message.push;

/** 
 * 此类你无须关注
 * 颜色，字符串定义
 * 注意 此类中的id值可能发生变化，请使用id的名字
 *
 */
  public final class R {  
      private R() {}

      public static final class drawable {  
         public static final int umeng_p_btn_blue=0x7f06006b;
		public static final int umeng_p_fb_close=0x7f06006c;
		public static final int umeng_p_fb_mark=0x7f06006d;
		public static final int umeng_p_fi_close=0x7f06006e;
		public static final int umeng_p_fi_mark=0x7f06006f;
		public static final int umeng_p_interstitial_mark=0x7f060070;
		public static final int umeng_p_sound_off=0x7f060071;
		public static final int umeng_p_sound_on=0x7f060072;		

		private drawable() {}
       }  
   public static final class layout {  
        public static final int umeng_p_fi_layout=0x7f090063;
		public static final int umeng_p_interstitial_btm_layout=0x7f090064;
		public static final int umeng_p_interstitial_layout=0x7f090065;
		public static final int upush_notification_banner_layout=0x7f090066;
		public static final int upush_notification_shade_layout=0x7f090067;

		private layout() {}
    }  
 public static final class string {  
       public static final int umeng_p_btn_detail=0x7f0c0099;

       private string() {}
 }  

      public static final class color {
       	public static final int upush_notification_content_color=0x7f0400a3;
		public static final int upush_notification_title_color=0x7f0400a4;

		private color() {}
 }  

  public static final class id {  
      public static final int um_interstitial_btn_detail=0x7f0700f9;
      public static final int um_interstitial_mark=0x7f0700fe;
	  public static final int umeng_fi_close=0x7f070101;
	  public static final int umeng_fi_img=0x7f070102;
	  public static final int umeng_fi_mark=0x7f070103;
	  public static final int upush_notification_content_layout=0x7f070108;
	  public static final int upush_notification_top_layout=0x7f07010e;
	  public static final int um_interstitial_frame=0x7f0700fb;
	  public static final int um_interstitial_bottom=0x7f0700f8;
	  public static final int um_interstitial_content=0x7f0700fa;
	  public static final int um_interstitial_iv_close=0x7f0700fc;
	  public static final int um_interstitial_iv_logo=0x7f0700fd;
	  public static final int um_interstitial_tv_content=0x7f0700ff;
	  public static final int um_interstitial_tv_title=0x7f070100;
	  public static final int upush_notification_banner=0x7f070106;
	  public static final int upush_notification_content=0x7f070107;
	  public static final int upush_notification_large_iv=0x7f07010a;
	  public static final int upush_notification_shade_iv=0x7f07010b;
	  public static final int upush_notification_small_icon=0x7f07010c;
	  public static final int upush_notification_app_name=0x7f070105;
	  public static final int upush_notification_date=0x7f070109;
	  public static final int upush_notification_title=0x7f07010d;

	  private id() {}
}
}
