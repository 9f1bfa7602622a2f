package cn.com.selnotix.lma;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn_style_green=0x7f020000;
        public static final int btn_style_one_disabled=0x7f020001;
        public static final int btn_style_one_focused=0x7f020002;
        public static final int btn_style_one_normal=0x7f020003;
        public static final int btn_style_one_pressed=0x7f020004;
        public static final int btn_style_two_focused=0x7f020005;
        public static final int btn_style_two_normal=0x7f020006;
        public static final int btn_style_two_pressed=0x7f020007;
        public static final int btn_style_white=0x7f020008;
        public static final int camera_crop_height=0x7f020009;
        public static final int camera_crop_width=0x7f02000a;
        public static final int check_version_style=0x7f02000b;
        public static final int confirm_dialog_bg2=0x7f02000c;
        public static final int filesave=0x7f02000d;
        public static final int icon=0x7f02000e;
        public static final int indicator_autocrop=0x7f02000f;
        public static final int progressbarstyle=0x7f020010;
        public static final int versionbackground=0x7f020011;
        public static final int versioncancelnormal=0x7f020012;
        public static final int versioncancelselected=0x7f020013;
    }
    public static final class id {
        public static final int button1=0x7f070008;
        public static final int cameraPreview=0x7f070011;
        public static final int discard=0x7f070006;
        public static final int exitBtn0=0x7f07000f;
        public static final int exitBtn1=0x7f070010;
        public static final int exit_layout=0x7f07000c;
        public static final int filesaveBtn=0x7f070003;
        public static final int image=0x7f070004;
        public static final int imageView=0x7f070009;
        public static final int lookphonto_relativelayout=0x7f070000;
        public static final int pb_update_progress=0x7f07000b;
        public static final int progress_large=0x7f070002;
        public static final int save=0x7f070005;
        public static final int scanText=0x7f070012;
        public static final int surfaceView1=0x7f070007;
        public static final int update_notes=0x7f07000e;
        public static final int update_title=0x7f07000d;
        public static final int versiontextview=0x7f07000a;
        public static final int zoomView=0x7f070001;
    }
    public static final class layout {
        public static final int activity_image=0x7f030000;
        public static final int cropimage=0x7f030001;
        public static final int main=0x7f030002;
        public static final int pb=0x7f030003;
        public static final int update_dialog=0x7f030004;
        public static final int zbar_capture=0x7f030005;
    }
    public static final class raw {
        public static final int new_msg=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int no_need_to_update=0x7f050001;
        public static final int unable_to_get_software_version=0x7f050002;
        public static final int common_confirm=0x7f050003;
        public static final int common_cancel=0x7f050004;
        public static final int version_update=0x7f050005;
        public static final int version_updateing=0x7f050006;
        public static final int version_canel=0x7f050007;
        public static final int version_no_sd=0x7f050008;
        public static final int version_notice=0x7f050009;
        public static final int version_sure=0x7f05000a;
        public static final int need_sdcard=0x7f05000b;
        public static final int connection_error=0x7f05000c;
        public static final int choose_software=0x7f05000d;
        public static final int filedownloadover=0x7f05000e;
        public static final int openfile=0x7f05000f;
        public static final int closefile=0x7f050010;
        public static final int nofondAPP=0x7f050011;
        public static final int softupdateing=0x7f050012;
        public static final int photosavesuccess=0x7f050013;
        public static final int photosavefail=0x7f050014;
        public static final int instantiatable=0x7f050015;
    }
    public static final class style {
        public static final int MyDialogStyle=0x7f060000;
        public static final int ProgressBar_Mini=0x7f060001;
        public static final int softUpdateDialog=0x7f060002;
    }
}
