package uk.org.milero.spectrum;

public final class R {
    public static final class array {
        public static final int keySpinnerValues=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int Button01=0x7f060006;
        public static final int Button02=0x7f06000a;
        public static final int Button03=0x7f06000b;
        public static final int Button04=0x7f060008;
        public static final int Button05=0x7f060007;
        public static final int Button06=0x7f060009;
        public static final int CheckBox01=0x7f060004;
        public static final int CheckBox02=0x7f060003;
        public static final int CheckBox03=0x7f060005;
        public static final int RelativeLayout01=0x7f060002;
        public static final int ScrollView01=0x7f060001;
        public static final int Spinner01=0x7f06000d;
        public static final int Spinner02=0x7f06000e;
        public static final int Spinner03=0x7f06000f;
        public static final int Spinner04=0x7f060010;
        public static final int Spinner05=0x7f060014;
        public static final int Spinner06=0x7f060015;
        public static final int Spinner07=0x7f060016;
        public static final int Spinner08=0x7f060017;
        public static final int TextView01=0x7f06000c;
        public static final int TextView02=0x7f060013;
        public static final int TextView03=0x7f060012;
        public static final int TextView04=0x7f060011;
        public static final int TextView05=0x7f060018;
        public static final int TextView06=0x7f060019;
        public static final int TextView07=0x7f06001a;
        public static final int TextView08=0x7f06001b;
        public static final int View01=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int optionsmenu=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int button1String=0x7f04000c;
        public static final int button2String=0x7f04000d;
        public static final int button3String=0x7f04000e;
        public static final int button4String=0x7f04000f;
        public static final int buttonCallback=0x7f040004;
        public static final int buttonText=0x7f040003;
        public static final int cursorButtonCallback=0x7f040017;
        public static final int fastLoadCheckboxString=0x7f040007;
        public static final int hello=0x7f040000;
        public static final int joypadDownString=0x7f040009;
        public static final int joypadLeftString=0x7f04000a;
        public static final int joypadRightString=0x7f04000b;
        public static final int joypadUpString=0x7f040008;
        public static final int kempstonButtonCallback=0x7f040011;
        public static final int modeCheckboxString=0x7f040005;
        public static final int qaopButtonCallback=0x7f04001b;
        public static final int setCursor=0x7f040014;
        public static final int setKempston=0x7f040010;
        public static final int setQAOP=0x7f040015;
        public static final int setSinclair1=0x7f040012;
        public static final int setSinclair2=0x7f040013;
        public static final int setZXKM=0x7f040016;
        public static final int sinclair1ButtonCallback=0x7f040018;
        public static final int sinclair2ButtonCallback=0x7f040019;
        public static final int soundCheckboxString=0x7f040006;
        public static final int tapeButtonText=0x7f040002;
        public static final int zxkmButtonCallback=0x7f04001a;
    }
}
