package cn.zenrevik.radioplayer;

public final class R {
    public static final class anim {
        public static final int button_fade_in_anim=0x7f040000;
        public static final int button_fade_out_anim=0x7f040001;
        public static final int radio_in=0x7f040002;
        public static final int radio_out=0x7f040003;
        public static final int singer_img_anim_in=0x7f040004;
        public static final int singer_img_anim_out=0x7f040005;
        public static final int toast_fade_in_anim=0x7f040006;
        public static final int toast_fade_out_anim=0x7f040007;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int alert_dlg_button=0x7f070000;
        public static final int gallery_fg_bkg=0x7f070001;
        public static final int song_info_bkg=0x7f070002;
    }
    public static final class drawable {
        public static final int about_bottom_bkg=0x7f020000;
        public static final int about_close=0x7f020001;
        public static final int about_dlg_logo=0x7f020002;
        public static final int about_icon=0x7f020003;
        public static final int about_mid_bkg=0x7f020004;
        public static final int about_top_bkg=0x7f020005;
        public static final int aboutdlg_disabled=0x7f020006;
        public static final int aboutdlg_focused=0x7f020007;
        public static final int aboutdlg_normal=0x7f020008;
        public static final int aboutdlg_pressed=0x7f020009;
        public static final int back_focused=0x7f02000a;
        public static final int back_normal=0x7f02000b;
        public static final int back_pressed=0x7f02000c;
        public static final int btn_about_dialog_bkg=0x7f02000d;
        public static final int btn_add_star_bkg=0x7f02000e;
        public static final int btn_back_bkg=0x7f02000f;
        public static final int btn_dialog_bkg=0x7f020010;
        public static final int btn_nostar_bkg=0x7f020011;
        public static final int btn_off_bkg=0x7f020012;
        public static final int btn_on_bkg=0x7f020013;
        public static final int btn_on_off_bkg=0x7f020014;
        public static final int btn_play_bkg=0x7f020015;
        public static final int btn_skip_bkg=0x7f020016;
        public static final int btn_star_bkg=0x7f020017;
        public static final int btn_switch_channel_bkg=0x7f020018;
        public static final int default_channel_image=0x7f020019;
        public static final int default_song_cover=0x7f02001a;
        public static final int dialog_bottom_bkg=0x7f02001b;
        public static final int dialog_btn_bkg_focused=0x7f02001c;
        public static final int dialog_btn_bkg_normal=0x7f02001d;
        public static final int dialog_btn_bkg_pressed=0x7f02001e;
        public static final int dialog_mid_bkg=0x7f02001f;
        public static final int dialog_title_bkg=0x7f020020;
        public static final int heart_checked=0x7f020021;
        public static final int heart_disabled=0x7f020022;
        public static final int heart_normal=0x7f020023;
        public static final int ic_checked=0x7f020024;
        public static final int ic_dialog_info=0x7f020025;
        public static final int icon=0x7f020026;
        public static final int list_divider=0x7f020027;
        public static final int main_bkg=0x7f020028;
        public static final int off_focused=0x7f020029;
        public static final int off_normal=0x7f02002a;
        public static final int off_pressed=0x7f02002b;
        public static final int on_focused=0x7f02002c;
        public static final int on_normal=0x7f02002d;
        public static final int on_pressed=0x7f02002e;
        public static final int play_disabled=0x7f02002f;
        public static final int play_focused=0x7f020030;
        public static final int play_normal=0x7f020031;
        public static final int play_pressed=0x7f020032;
        public static final int radio_off_bkg=0x7f020033;
        public static final int skip_disabled=0x7f020034;
        public static final int skip_focused=0x7f020035;
        public static final int skip_normal=0x7f020036;
        public static final int skip_pressed=0x7f020037;
        public static final int starup_bkg=0x7f020038;
        public static final int switch_channel_focused=0x7f020039;
        public static final int switch_channel_normal=0x7f02003a;
        public static final int switch_channel_pressed=0x7f02003b;
        public static final int switcher_bkg=0x7f02003c;
        public static final int toast_bkg=0x7f02003d;
        public static final int top_panel_bkg=0x7f02003e;
    }
    public static final class id {
        public static final int about_close=0x7f080001;
        public static final int about_icon=0x7f080000;
        public static final int about_logo=0x7f080002;
        public static final int about_product=0x7f080003;
        public static final int alertTitle=0x7f08000c;
        public static final int bottom_img=0x7f08001d;
        public static final int bottom_panel=0x7f080019;
        public static final int btn_about_dialog=0x7f08001f;
        public static final int btn_add_star=0x7f080022;
        public static final int btn_back=0x7f080008;
        public static final int btn_on_off=0x7f080018;
        public static final int btn_remove=0x7f080023;
        public static final int btn_skip=0x7f080021;
        public static final int btn_switch_channel=0x7f080017;
        public static final int button1=0x7f080012;
        public static final int button2=0x7f080014;
        public static final int button3=0x7f080013;
        public static final int buttonPanel=0x7f080010;
        public static final int channel_img=0x7f080004;
        public static final int channel_name=0x7f080006;
        public static final int channel_selected_indicator=0x7f080005;
        public static final int channel_switcher=0x7f08001a;
        public static final int contentPanel=0x7f08000d;
        public static final int controller=0x7f080020;
        public static final int icon=0x7f08000b;
        public static final int image_switcher=0x7f08001e;
        public static final int leftSpacer=0x7f080011;
        public static final int list_title=0x7f080007;
        public static final int message=0x7f08000f;
        public static final int play_time_elapsed=0x7f080025;
        public static final int rightSpacer=0x7f080015;
        public static final int scrollView=0x7f08000e;
        public static final int song_details_panel=0x7f08001b;
        public static final int song_image_panel=0x7f08001c;
        public static final int song_name=0x7f080026;
        public static final int song_name_panel=0x7f080024;
        public static final int stub_button=0x7f080009;
        public static final int toast_root_view=0x7f080027;
        public static final int toast_text_view=0x7f080028;
        public static final int topPanel=0x7f08000a;
        public static final int top_panel=0x7f080016;
    }
    public static final class layout {
        public static final int aboutdlg_layout=0x7f030000;
        public static final int channel_item_layout=0x7f030001;
        public static final int channel_list_layout=0x7f030002;
        public static final int gallery_text_layout=0x7f030003;
        public static final int kuwo_alert_dialog=0x7f030004;
        public static final int main=0x7f030005;
        public static final int toast_layout=0x7f030006;
    }
    public static final class string {
        public static final int about_BDmail=0x7f050013;
        public static final int about_compatibility=0x7f05000d;
        public static final int about_csmail=0x7f05000e;
        public static final int about_csnumber=0x7f050010;
        public static final int about_csqq=0x7f05000f;
        public static final int about_product_name=0x7f05000c;
        public static final int about_title=0x7f05000b;
        public static final int about_wapsite=0x7f050012;
        public static final int about_website=0x7f050011;
        public static final int app_name=0x7f050000;
        public static final int banner_title=0x7f050001;
        public static final int banner_title_kuwo_radio=0x7f050002;
        public static final int buffering=0x7f050009;
        public static final int exit_cancel=0x7f050008;
        public static final int exit_hide=0x7f050007;
        public static final int exit_msg=0x7f050005;
        public static final int exit_ok=0x7f050006;
        public static final int exit_title=0x7f050004;
        public static final int playing_x=0x7f050003;
        public static final int getting_music=0x7f05000a;
    }
    public static final class style {
        public static final int Theme_NoTitleBar_Fullscreen_Kuwo=0x7f060000;
        public static final int Theme_NoTitleBar_Fullscreen_Starup=0x7f060001;
        public static final int Theme_Dialog_Translucent=0x7f060002;
    }
    public static final class styleable {
        public static final int[] ChannelGallery={
			0x0101004c
        };
        public static final int ChannelGallery_android_galleryItemBackground=0;
    }
}
