package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static final int coordinatorLayoutStyle = 2130903163;
        public static final int keylines = 2130903222;
        public static final int layout_anchor = 2130903230;
        public static final int layout_anchorGravity = 2130903231;
        public static final int layout_behavior = 2130903232;
        public static final int layout_dodgeInsetEdges = 2130903233;
        public static final int layout_insetEdge = 2130903234;
        public static final int layout_keyline = 2130903235;
        public static final int statusBarBackground = 2130903308;
    }

    public static final class id {
        private id() {}
        public static final int bottom = 2131230791;
        public static final int end = 2131230827;
        public static final int left = 2131230864;
        public static final int none = 2131230883;
        public static final int right = 2131230903;
        public static final int start = 2131230937;
        public static final int top = 2131230967;
    }

    public static final class style {
        private style() {}
        public static final int Widget_Support_CoordinatorLayout = 2131689847;
    }

    public static final class styleable {
        private styleable() {}
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130903230, 2130903231, 2130903232, 2130903233, 2130903234, 2130903235};
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout = {2130903222, 2130903308};
    }
}
