package cn.tellevel.qysdk;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int lyyq_bg_shape_gradual_black = 2131099774;
        public static final int lyyq_btn_shape_orange_line = 2131099775;
        public static final int lyyq_btn_shape_orange_radian = 2131099776;
        public static final int lyyq_btn_shape_orange_radian_deep = 2131099777;
        public static final int lyyq_floatmsg_left = 2131099778;
        public static final int lyyq_floatmsg_right = 2131099779;
        public static final int lyyq_floatwindow_shake = 2131099780;
        public static final int lyyq_floatwindow_shake_1 = 2131099781;
        public static final int lyyq_floatwindow_shake_2 = 2131099782;
        public static final int lyyq_hidefloat_orange_icon = 2131099783;
        public static final int lyyq_hidefloat_white_icon = 2131099784;
        public static final int lyyq_selector_float_hint_cancel = 2131099785;
        public static final int lyyq_selector_float_hint_confirm = 2131099786;
        public static final int yq_logo = 2131099802;
        private drawable() {}
    }
    public static final class id {
        public static final int lyyq_float_hide_confirm_view = 2131165318;
        public static final int lyyq_float_hint_anim = 2131165319;
        public static final int lyyq_float_hint_cancel = 2131165320;
        public static final int lyyq_float_hint_confirm = 2131165321;
        public static final int lyyq_float_hint_tv = 2131165322;
        public static final int lyyq_float_image = 2131165323;
        public static final int lyyq_float_msg_left = 2131165324;
        public static final int lyyq_float_msg_right = 2131165325;
        public static final int lyyq_float_msgview_left = 2131165326;
        public static final int lyyq_float_msgview_right = 2131165327;
        public static final int lyyq_hideView_close = 2131165328;
        public static final int lyyq_hideView_rl = 2131165329;
        public static final int lyyq_hideView_text = 2131165330;
        private id() {}
    }
    public static final class layout {
        public static final int lyyq_float_hide_confirm = 2131296333;
        public static final int lyyq_float_hidetipsview = 2131296334;
        public static final int lyyq_float_view = 2131296335;
        private layout() {}
    }
    public static final class style {
        public static final int lw_dialog_style = 2131427681;
        private style() {}
    }
}
