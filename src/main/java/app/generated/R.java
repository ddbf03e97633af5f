package app.generated;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int attr0 = 0x7f010000;
        public static final int attr1 = 0x7f010001;
        public static final int attr10 = 0x7f01000a;
        public static final int attr11 = 0x7f01000b;
        public static final int attr12 = 0x7f01000c;
        public static final int attr13 = 0x7f01000d;
        public static final int attr14 = 0x7f01000e;
        public static final int attr15 = 0x7f01000f;
        public static final int attr16 = 0x7f010010;
        public static final int attr17 = 0x7f010011;
        public static final int attr18 = 0x7f010012;
        public static final int attr19 = 0x7f010013;
        public static final int attr2 = 0x7f010002;
        public static final int attr20 = 0x7f010014;
        public static final int attr3 = 0x7f010003;
        public static final int attr4 = 0x7f010004;
        public static final int attr5 = 0x7f010005;
        public static final int attr6 = 0x7f010006;
        public static final int attr7 = 0x7f010007;
        public static final int attr8 = 0x7f010008;
        public static final int attr9 = 0x7f010009;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int drawable0 = 0x7f020000;
        public static final int drawable1 = 0x7f020001;
        public static final int drawable2 = 0x7f020002;
        public static final int drawable3 = 0x7f020003;
        public static final int drawable4 = 0x7f020004;
        public static final int drawable5 = 0x7f020005;
        public static final int drawable6 = 0x7f020006;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int layout0 = 0x7f030000;
        public static final int layout1 = 0x7f030001;
        public static final int layout10 = 0x7f03000a;
        public static final int layout11 = 0x7f03000b;
        public static final int layout12 = 0x7f03000c;
        public static final int layout13 = 0x7f03000d;
        public static final int layout14 = 0x7f03000e;
        public static final int layout15 = 0x7f03000f;
        public static final int layout16 = 0x7f030010;
        public static final int layout17 = 0x7f030011;
        public static final int layout18 = 0x7f030012;
        public static final int layout19 = 0x7f030013;
        public static final int layout2 = 0x7f030002;
        public static final int layout20 = 0x7f030014;
        public static final int layout21 = 0x7f030015;
        public static final int layout22 = 0x7f030016;
        public static final int layout23 = 0x7f030017;
        public static final int layout24 = 0x7f030018;
        public static final int layout25 = 0x7f030019;
        public static final int layout3 = 0x7f030003;
        public static final int layout4 = 0x7f030004;
        public static final int layout5 = 0x7f030005;
        public static final int layout6 = 0x7f030006;
        public static final int layout7 = 0x7f030007;
        public static final int layout8 = 0x7f030008;
        public static final int layout9 = 0x7f030009;

        private layout() {
        }
    }

    public static final class anim {
        public static final int anim0 = 0x7f040000;
        public static final int anim1 = 0x7f040001;
        public static final int anim10 = 0x7f04000a;
        public static final int anim11 = 0x7f04000b;
        public static final int anim12 = 0x7f04000c;
        public static final int anim13 = 0x7f04000d;
        public static final int anim14 = 0x7f04000e;
        public static final int anim2 = 0x7f040002;
        public static final int anim3 = 0x7f040003;
        public static final int anim4 = 0x7f040004;
        public static final int anim5 = 0x7f040005;
        public static final int anim6 = 0x7f040006;
        public static final int anim7 = 0x7f040007;
        public static final int anim8 = 0x7f040008;
        public static final int anim9 = 0x7f040009;

        private anim() {
        }
    }

    public static final class id {
        public static final int idLowerA = 0x7f050000;
        public static final int idLowerB = 0x7f050001;
        public static final int idLowerC = 0x7f050002;
        public static final int idLowerD = 0x7f050003;
        public static final int idLowerE = 0x7f050004;
        public static final int idLowerF = 0x7f050005;
        public static final int idLowerG = 0x7f050006;
        public static final int idLowerH = 0x7f050007;
        public static final int idLowerI = 0x7f050008;
        public static final int idLowerJ = 0x7f050009;
        public static final int idLowerK = 0x7f05000a;
        public static final int idLowerL = 0x7f05000b;
        public static final int idLowerM = 0x7f05000c;
        public static final int idLowerN = 0x7f05000d;
        public static final int idLowerO = 0x7f05000e;
        public static final int idLowerP = 0x7f05000f;
        public static final int idLowerQ = 0x7f050010;
        public static final int idLowerR = 0x7f050011;
        public static final int idLowerS = 0x7f050012;
        public static final int idLowerT = 0x7f050013;
        public static final int idLowerU = 0x7f050014;
        public static final int idLowerV = 0x7f050015;
        public static final int idLowerW = 0x7f050016;
        public static final int idLowerX = 0x7f050017;
        public static final int idLowerY = 0x7f050018;
        public static final int idLowerZ = 0x7f050019;
        public static final int idUpperA = 0x7f05001a;
        public static final int idUpperB = 0x7f05001b;
        public static final int idUpperC = 0x7f05001c;
        public static final int idUpperD = 0x7f05001d;
        public static final int idUpperE = 0x7f05001e;
        public static final int idUpperF = 0x7f05001f;
        public static final int idUpperG = 0x7f050020;
        public static final int idUpperH = 0x7f050021;
        public static final int idUpperI = 0x7f050022;
        public static final int idUpperJ = 0x7f050023;
        public static final int idUpperK = 0x7f050024;
        public static final int idUpperL = 0x7f050025;
        public static final int idUpperM = 0x7f050026;
        public static final int idUpperN = 0x7f050027;
        public static final int idUpperO = 0x7f050028;
        public static final int idUpperP = 0x7f050029;
        public static final int idUpperQ = 0x7f05002a;
        public static final int idUpperR = 0x7f05002b;
        public static final int idUpperS = 0x7f05002c;
        public static final int idUpperT = 0x7f05002d;
        public static final int idUpperU = 0x7f05002e;
        public static final int idUpperV = 0x7f05002f;
        public static final int idUpperW = 0x7f050030;
        public static final int idUpperX = 0x7f050031;
        public static final int idUpperY = 0x7f050032;
        public static final int idUpperZ = 0x7f050033;

        private id() {
        }
    }

    public static final class bool {
        public static final int bool0 = 0x7f060000;
        public static final int bool1 = 0x7f060001;

        private bool() {
        }
    }

    public static final class color {
        public static final int color0 = 0x7f070000;
        public static final int color1 = 0x7f070001;
        public static final int color10 = 0x7f07000a;
        public static final int color11 = 0x7f07000b;
        public static final int color12 = 0x7f07000c;
        public static final int color13 = 0x7f07000d;
        public static final int color14 = 0x7f07000e;
        public static final int color15 = 0x7f07000f;
        public static final int color2 = 0x7f070002;
        public static final int color3 = 0x7f070003;
        public static final int color4 = 0x7f070004;
        public static final int color5 = 0x7f070005;
        public static final int color6 = 0x7f070006;
        public static final int color7 = 0x7f070007;
        public static final int color8 = 0x7f070008;
        public static final int color9 = 0x7f070009;

        private color() {
        }
    }

    public static final class integer {
        public static final int integer0 = 0x7f080000;
        public static final int integer1 = 0x7f080001;

        private integer() {
        }
    }

    public static final class string {
        public static final int string0 = 0x7f090000;
        public static final int string1 = 0x7f090001;
        public static final int string10 = 0x7f09000a;
        public static final int string11 = 0x7f09000b;
        public static final int string12 = 0x7f09000c;
        public static final int string2 = 0x7f090002;
        public static final int string3 = 0x7f090003;
        public static final int string4 = 0x7f090004;
        public static final int string5 = 0x7f090005;
        public static final int string6 = 0x7f090006;
        public static final int string7 = 0x7f090007;
        public static final int string8 = 0x7f090008;
        public static final int string9 = 0x7f090009;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] styleableArrayA = {0x10101a5, 0x101031f, 0x7f010000};
        public static final int styleableLowerB = 0x0;
        public static final int styleableLowerC = 0x1;
        public static final int styleableLowerD = 0x2;
        public static final int[] styleableArrayE = {0x7f01000c, 0x7f010013};
        public static final int styleableLowerF = 0x0;
        public static final int styleableLowerG = 0x1;
        public static final int[] styleableArrayH = {0x10100b3, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012};
        public static final int styleableLowerI = 0x0;
        public static final int styleableLowerJ = 0x1;
        public static final int styleableLowerK = 0x2;
        public static final int styleableLowerL = 0x3;
        public static final int styleableLowerM = 0x4;
        public static final int styleableLowerN = 0x5;
        public static final int styleableLowerO = 0x6;
        public static final int[] styleableArrayP = {0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008};
        public static final int styleableLowerQ = 0x0;
        public static final int styleableLowerR = 0x1;
        public static final int styleableLowerS = 0x2;
        public static final int styleableLowerT = 0x3;
        public static final int styleableLowerU = 0x4;
        public static final int styleableLowerV = 0x5;
        public static final int[] styleableArrayUpperH = {0x101019d, 0x101019e, 0x10101a1, 0x10101a2, 0x10101a3, 0x10101a4, 0x1010201, 0x101020b, 0x1010510, 0x1010511, 0x1010512, 0x1010513};
        public static final int styleableUpperI = 0x0;
        public static final int styleableUpperJ = 0x1;
        public static final int styleableUpperK = 0x2;
        public static final int styleableUpperL = 0x3;
        public static final int styleableUpperM = 0x4;
        public static final int styleableUpperN = 0x5;
        public static final int styleableUpperO = 0x6;
        public static final int styleableUpperP = 0x7;
        public static final int styleableUpperQ = 0x8;
        public static final int styleableUpperR = 0x9;
        public static final int styleableUpperS = 0xa;
        public static final int styleableUpperT = 0xb;
        public static final int[] styleableArrayUpperU = {0x10101a5, 0x1010514};
        public static final int styleableUpperV = 0x0;
        public static final int styleableUpperW = 0x1;
        public static final int[] styleableArrayW = {0x1010532, 0x1010533, 0x101053f, 0x101056f, 0x1010570, 0x7f010002, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f010014};
        public static final int styleableLowerX = 0x0;
        public static final int styleableLowerY = 0x1;
        public static final int styleableLowerZ = 0x2;
        public static final int styleableUpperA = 0x3;
        public static final int styleableUpperB = 0x4;
        public static final int styleableUpperC = 0x5;
        public static final int styleableUpperD = 0x6;
        public static final int styleableUpperE = 0x7;
        public static final int styleableUpperF = 0x8;
        public static final int styleableUpperG = 0x9;

        private styleable() {
        }
    }

    public static final class menu {
        public static final int menu0 = 0x7f0b0000;

        private menu() {
        }
    }
}
