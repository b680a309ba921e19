package com.ixrilio;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int board=0x7f020001;
        public static final int btn_black=0x7f020002;
        public static final int btn_custom=0x7f020003;
        public static final int btn_custom2=0x7f020004;
        public static final int btn_green=0x7f020005;
        public static final int btn_orange=0x7f020006;
        public static final int btn_orange2=0x7f020007;
        public static final int btn_orange3=0x7f020008;
        public static final int btn_red=0x7f020009;
        public static final int config=0x7f02000a;
        public static final int corner=0x7f02000b;
        public static final int gallery=0x7f02000c;
        public static final int i1=0x7f02000d;
        public static final int i10=0x7f02000e;
        public static final int i11=0x7f02000f;
        public static final int i12=0x7f020010;
        public static final int i13=0x7f020011;
        public static final int i14=0x7f020012;
        public static final int i15=0x7f020013;
        public static final int i16=0x7f020014;
        public static final int i17=0x7f020015;
        public static final int i18=0x7f020016;
        public static final int i19=0x7f020017;
        public static final int i2=0x7f020018;
        public static final int i20=0x7f020019;
        public static final int i21=0x7f02001a;
        public static final int i22=0x7f02001b;
        public static final int i23=0x7f02001c;
        public static final int i24=0x7f02001d;
        public static final int i25=0x7f02001e;
        public static final int i26=0x7f02001f;
        public static final int i27=0x7f020020;
        public static final int i28=0x7f020021;
        public static final int i29=0x7f020022;
        public static final int i3=0x7f020023;
        public static final int i30=0x7f020024;
        public static final int i4=0x7f020025;
        public static final int i5=0x7f020026;
        public static final int i6=0x7f020027;
        public static final int i7=0x7f020028;
        public static final int i8=0x7f020029;
        public static final int i9=0x7f02002a;
        public static final int icon=0x7f02002b;
        public static final int lock=0x7f02002c;
        public static final int mute=0x7f02002d;
        public static final int ok=0x7f02002e;
        public static final int puzzle=0x7f02002f;
        public static final int sound=0x7f020030;
        public static final int star=0x7f020031;
        public static final int tile=0x7f020032;
    }
    public static final class id {
        public static final int adwhirl=0x7f050000;
        public static final int back=0x7f050008;
        public static final int difficultButton=0x7f050011;
        public static final int gallery=0x7f050016;
        public static final int gallery1=0x7f050006;
        public static final int galleryButton=0x7f050012;
        public static final int hint=0x7f050017;
        public static final int hint_image=0x7f05000d;
        public static final int hint_layout=0x7f05000c;
        public static final int imageView=0x7f050002;
        public static final int linearLayout1=0x7f050007;
        public static final int linearLayout2=0x7f050004;
        public static final int linearLayout3=0x7f050005;
        public static final int mainLayout=0x7f05000e;
        public static final int next=0x7f050018;
        public static final int number=0x7f050003;
        public static final int otherButton=0x7f050013;
        public static final int play=0x7f050009;
        public static final int puzzleOf=0x7f050015;
        public static final int relative=0x7f050001;
        public static final int relative_parent=0x7f050014;
        public static final int save=0x7f05000a;
        public static final int wallpaper=0x7f05000b;
        public static final int sound=0x7f05000f;
        public static final int startButton=0x7f050010;
    }
    public static final class layout {
        public static final int gallery=0x7f030000;
        public static final int hint=0x7f030001;
        public static final int main=0x7f030002;
        public static final int puzzle=0x7f030003;
    }
    public static final class raw {
        public static final int cheer=0x7f040000;
        public static final int click1=0x7f040001;
        public static final int click2=0x7f040002;
        public static final int finish=0x7f040003;
        public static final int start=0x7f040004;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
    }
    public static final class style {
        public static final int Button=0x7f070000;
        public static final int Button2=0x7f070001;
        public static final int CustomButton=0x7f070002;
        public static final int CustomButton2=0x7f070003;
    }
    public static final class styleable {
        /** Attributes that can be used with a GalleryTheme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #GalleryTheme_android_galleryItemBackground com.ixrilio:android:galleryItemBackground}</code></td><td></td></tr>
           </table>
           @see #GalleryTheme_android_galleryItemBackground
         */
        public static final int[] GalleryTheme = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #GalleryTheme} array.


          <p>Must be a reference to another
resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          @attr name android:galleryItemBackground
        */
        public static final int GalleryTheme_android_galleryItemBackground = 0;
    };
}
