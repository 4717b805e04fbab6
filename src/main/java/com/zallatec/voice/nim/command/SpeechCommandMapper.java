/*
 * Turns a recognised speech string, English or Chinese, into one of the command identifiers held
 * in the static fields, or into an empty string when nothing applies. parseCommand lowercases the
 * text and tests it against an ordered chain of substring groups. The first group with any hit
 * decides, and some groups then look for a second word to choose between stop, slower, faster or
 * start. Because matching uses contains, short entries such as single characters catch a lot of
 * text, so groups with longer or more specific phrases sit earlier in the chain. The only shared
 * state is the set of public static command fields, read at call time; the one recursive step
 * strips "我要" and parses the rest again.
 */
package com.zallatec.voice.nim.command;

public class SpeechCommandMapper {
    /**
     * Command identifiers returned by parseCommand. They are public and static but not final, so
     * code elsewhere may reassign them, and parseCommand returns whatever value a field holds when
     * it runs. START_EQ and STOP_EQ come from the general start and stop groups, and STOP_EQ also
     * comes from the pain words inside the faster group.
     */
    public static String START_EQ = "COM_START_EQ";
    public static String STOP_EQ = "COM_STOP_EQ";

    /**
     * The STROKE_ pair comes from vibration-related phrases and the STRETCH_ pair from the generic
     * faster and slower groups. STRETCH_SPEED_ADD is also returned for "too slow" inside the
     * slower-vibration group.
     */
    public static String STRETCH_SPEED_ADD = "COM_STRECH_SPEED_ADD";
    public static String STRETCH_SPEED_SUBTRACT = "COM_STRECH_SPEED_SUBTRACT";
    public static String STROKE_SPEED_ADD = "COM_STROCK_SPEED_ADD";
    public static String STROKE_SPEED_SUBTRACT = "COM_STROCK_SPEED_SUBTRACT";

    /**
     * STROKE_STOP comes from the stop-vibration group and from a stop word found inside the
     * vibration group; STROKE_START is the vibration group's default.
     */
    public static String STROKE_STOP = "COM_STROCK_STOP";
    public static String STROKE_START = "COM_STROCK_START";

    /**
     * STRETCH_START is the telescope group's default. STRETCH_STOP comes from stop words inside
     * that group or from the separate stop-stretch group.
     */
    public static String STRETCH_START = "COM_STRECH_START";
    public static String STRETCH_STOP = "COM_STRECH_STOP";


    /**
     * Chosen by the medium and fastest groups, which need no vibration word.
     */
    public static String SPEED_MIDDLE = "COM_SPEED_MODDLE";
    public static String SPEED_FAST = "COM_SPEED_FAST";

    /**
     * STROKE_MIDDLE is returned for any text containing "最慢". STROKE_FAST is returned only for
     * "最快" joined to a vibration word, in either order.
     */
    public static String STROKE_MIDDLE = "COM_STROCK_MODDLE";
    public static String STROKE_FAST = "COM_STROCK_FAST";



    // Maps recognised speech text to a device command; the first matching group wins, "" means no command.
    public static String parseCommand(String speechResult){
        // Null returns at once, so toLowerCase below is never called on it. An empty string that
        // gets past this test matches none of the non-empty phrases below and still ends at the
        // final else with "".
        if(speechResult == null || speechResult == ""){
            return "";
        }
        // Lowercasing makes the English phrases match regardless of case, so "STOP" becomes
        // "stop". Chinese characters have no case and are unchanged. Every phrase below is written
        // in lowercase to match.
        String speech_input = speechResult.toLowerCase();

       // Negated phrases ("don't stop" etc.) must not trigger any command
       if (speech_input.contains("don't stop") || speech_input.contains("dont stop")) return "";
       // These checks come before every other group because their phrases contain words that would
       // otherwise fire a command. For example, "别停" contains "停", which would reach STOP_EQ at
       // the end of the chain.
       if (speech_input.contains("不要停") || speech_input.contains("不要听") || speech_input.contains("不要动") ||
                   speech_input.contains("不能停") || speech_input.contains("不能动") || speech_input.contains("不许停") ||
                   speech_input.contains("不许动") || speech_input.contains("别停") || speech_input.contains("别动") ||
                   speech_input.contains("够快了") || speech_input.contains("够慢了") || speech_input.contains("表停") ||
                   speech_input.contains("表动") || speech_input.contains("表快") || speech_input.contains("好厉害"))
            {
            return "";
            } else if (speech_input.contains("最慢") || speech_input.contains("最慢整栋") || speech_input.contains("最慢震动") || speech_input.contains("最慢争斗") ||
                   speech_input.contains("最慢转动") || speech_input.contains("最慢专业") || speech_input.contains("整栋最慢") ||
                   speech_input.contains("震动最慢") || speech_input.contains("争斗最慢") || speech_input.contains("转动最慢") ||
                   speech_input.contains("专业最慢")){
            return STROKE_MIDDLE;
           } else if (speech_input.contains("最快整栋") || speech_input.contains("最快震动") || speech_input.contains("最快争斗") ||
                   speech_input.contains("最快转动") || speech_input.contains("最快专业") || speech_input.contains("整栋最快") ||
                   speech_input.contains("震动最快") || speech_input.contains("争斗最快") || speech_input.contains("转动最快") ||
                   speech_input.contains("专业最快") ){
               return STROKE_FAST;
           } else if (speech_input.contains("medium mode") || speech_input.contains("medium speed")
                   || speech_input.contains("中档") || speech_input.contains("中等") || speech_input.contains("中速") ||  speech_input.contains("medium")
                   || speech_input.contains("宗档") || speech_input.contains("宗等") || speech_input.contains("宗速") || speech_input.contains("宗数")
                   || speech_input.contains("宗胆") || speech_input.contains("重档") || speech_input.contains("重等") || speech_input.contains("重速")
                   || speech_input.contains("中速") || speech_input.contains("中胆")) {
            return SPEED_MIDDLE;
           } else if ( speech_input.contains("highest") || speech_input.contains("fastest") || speech_input.contains("hardest") ||  speech_input.contains("high mode")
                    || speech_input.contains("最快") || speech_input.contains("这块") || speech_input.contains("最给力") ||  speech_input.contains("最大力")
                    || speech_input.contains("最用力") || speech_input.contains("最猛") || speech_input.contains("最高") || speech_input.contains("最高档")
                    || speech_input.contains("fastest") || speech_input.contains("dardest") || speech_input.contains("坠快") || speech_input.contains("坠给力")
                    || speech_input.contains("坠大力") || speech_input.contains("坠永利") || speech_input.contains("坠猛") || speech_input.contains("坠高")) {
            return SPEED_FAST;
           } else if (speech_input.contains("start") || speech_input.contains("move") || speech_input.contains("开始")
                   || speech_input.contains("还是") || speech_input.contains("孩子") || speech_input.contains("开") || speech_input.contains("开玩")
                   || speech_input.contains("我要") ||  speech_input.contains("启动") || speech_input.contains("开机") || speech_input.contains("begin")
                   || speech_input.contains("come on") || speech_input.contains("turn on") || speech_input.contains("来吧") || speech_input.contains("低档")
                   || speech_input.contains("展示一下") || speech_input.contains("动一下") || speech_input.contains("动起来")
                   || speech_input.contains("开死") || speech_input.contains("开数") || speech_input.contains("开市") ||  speech_input.contains("开释")
                   || speech_input.contains("揩拭") || speech_input.contains("凯基") || speech_input.contains("抵档") ||  speech_input.contains("感冒")
                   || speech_input.contains("卡猫") || speech_input.contains("揩拭") || speech_input.contains("吃饭") ||  speech_input.contains("对半")
                   || speech_input.contains("醉梦")){
            // "我要停" contains "我要", so it enters this start group. It is mapped to STOP_EQ before
            // the recursive step runs.
            if (speech_input.contains("我要停")) return STOP_EQ;
            // "我要" (I want) alone starts; what follows it decides, so 我要慢一点 slows down.
            String wanted = speech_input.contains("我要") ? parseCommand(speech_input.replace("我要", "")) : "";
            // If the remainder matches nothing, the method falls back to START_EQ below. For
            // example, "我要" alone becomes "", which returns "".
            if (wanted.length() > 0) return wanted;
            return START_EQ;
        } else if (speech_input.contains("震动停") || speech_input.contains("真动听") ||
                   speech_input.contains("别震了") || speech_input.contains("停止震动") || speech_input.contains("不要振动") ||
                   speech_input.contains("不要转动") || speech_input.contains("不要专业") || speech_input.contains("不震") ||
                   speech_input.contains("不准动") || speech_input.contains("不要震动") || speech_input.contains("不震动") ||
                   speech_input.contains("不要震") || speech_input.contains("整栋停") || speech_input.contains("不正动") ||
                   speech_input.contains("不怎动") || speech_input.contains("停止正动") || speech_input.contains("停止怎动") ||
                   speech_input.contains("震动了") || speech_input.contains("不要整栋") || speech_input.contains("别整了") ||
                   speech_input.contains("真动听")){
            return STROKE_STOP;
        } else if (speech_input.contains("speed up vibration") || speech_input.contains("快点震动") || speech_input.contains("快点振动") ||
                   speech_input.contains("震动快点") || speech_input.contains("振动快点") || speech_input.contains("整栋快点") ||
                   speech_input.contains("加强震动") || speech_input.contains("加强整栋") || speech_input.contains("加强振动") ||
                   speech_input.contains("加强转动") || speech_input.contains("加快震动") || speech_input.contains("加快转动") ||
                   speech_input.contains("快点震") || speech_input.contains("强震") || speech_input.contains("用力震") ||
                   speech_input.contains("加大幅度") || speech_input.contains("快抖") || speech_input.contains("用力抖") ||
                   speech_input.contains("大力震") || speech_input.contains("加震") || speech_input.contains("快点正动") ||
                   speech_input.contains("加快正动") || speech_input.contains("快点正") || speech_input.contains("强正") ||
                   speech_input.contains("用力正") || speech_input.contains("快点怎动") || speech_input.contains("加快怎动") ||
                   speech_input.contains("快点怎") || speech_input.contains("大力怎") || speech_input.contains("加赠") ||
                   speech_input.contains("加震")|| speech_input.contains("快点整栋") || speech_input.contains("看看怎么弄") ||
                   speech_input.contains("那叫你弄") || speech_input.contains("改天在弄")){
            return STROKE_SPEED_ADD;
        } else if(speech_input.contains("vibrate") || speech_input.contains("vibrating") || speech_input.contains("vibrator mode")
                   || speech_input.contains("shake") || speech_input.contains("shaking") || speech_input.contains("shock") || speech_input.contains("shocking")
                   || speech_input.contains("震动") || speech_input.contains("感动") || speech_input.contains("弄")
                   || speech_input.contains("真逗") || speech_input.contains("争斗") || speech_input.contains("转动")
                   || speech_input.contains("专业") || speech_input.contains("振动") || speech_input.contains("震")
                   || speech_input.contains("真懂") || speech_input.contains("真冻") ||  speech_input.contains("摇")
                   || speech_input.contains("颤动") || speech_input.contains("颤抖") || speech_input.contains("抖动")
                   || speech_input.contains("shake") || speech_input.contains("shaking") || speech_input.contains("赠动")
                   || speech_input.contains("郑动") || speech_input.contains("枕动") || speech_input.contains("怎动")
                   || speech_input.contains("整栋")){
            // Stop words take precedence over slow words, so "stop vibrating slowly" gives
            // STROKE_STOP. "stop vibrating" matches no earlier group and also returns STROKE_STOP
            // here.
            if (speech_input.contains("stop") || speech_input.contains("停")) return STROKE_STOP;
            // "vibrate slowly" has no stop word but contains "slow", so it returns
            // STROKE_SPEED_SUBTRACT. "vibrate" alone returns STROKE_START.
            if (speech_input.contains("慢") || speech_input.contains("减震") || speech_input.contains("轻点震") || speech_input.contains("亲点震")
                    || speech_input.contains("轻") || speech_input.contains("减") || speech_input.contains("slow")) return STROKE_SPEED_SUBTRACT;
            return STROKE_START;
        } else if (speech_input.contains("slow down vibration") ||speech_input.contains("low") || speech_input.contains("low speed") ||  speech_input.contains("slow")
                   || speech_input.contains("slow mode") || speech_input.contains("slow down") ||  speech_input.contains("gently") ||  speech_input.contains("softly")
                   || speech_input.contains("too fast") || speech_input.contains("too rude") || speech_input.contains("less") || speech_input.contains("减震")
                   || speech_input.contains("轻点震") || speech_input.contains("慢点震动") || speech_input.contains("慢点振动") || speech_input.contains("慢点转动")
                   || speech_input.contains("慢点专业") || speech_input.contains("less") || speech_input.contains("慢点震")
                   || speech_input.contains("震动慢点") ||  speech_input.contains("振动慢点") ||  speech_input.contains("整栋慢点") || speech_input.contains("轻点抖")
                   || speech_input.contains("慢顶正动") || speech_input.contains("慢点正动") || speech_input.contains("减正") || speech_input.contains("亲点震")
                   || speech_input.contains("亲点正") || speech_input.contains("亲点抖")){
            // "too slow" contains "slow" and "low", which is why it lands in this slower group. It
            // matches no earlier group, enters here, and is turned round to STRETCH_SPEED_ADD.
            if (speech_input.contains("too slow")) return STRETCH_SPEED_ADD;
            return STROKE_SPEED_SUBTRACT;
        } else if (speech_input.contains("telescope") || speech_input.contains("telescoping") ||  speech_input.contains("telescopic mode")
                   || speech_input.contains("伸缩") || speech_input.contains("医生说") || speech_input.contains("真说")
                   || speech_input.contains("掀桌") || speech_input.contains("伸说") || speech_input.contains("森缩")){
            // "伸缩" alone covers every phrase that contains it, so the STRETCH_STOP phrases built on
            // it are sent on to STRETCH_STOP here.
            if (speech_input.contains("停") || speech_input.contains("不伸") || speech_input.contains("不要伸") || speech_input.contains("不森")
                    || speech_input.contains("stop") || speech_input.contains("别伸") || speech_input.contains("不准伸")) return STRETCH_STOP;
            // With no stop word, as in "telescope mode", the default is STRETCH_START.
            return STRETCH_START;
        } else if (speech_input.contains("伸缩停") || speech_input.contains("医生说停") || speech_input.contains("听说挺")
                   || speech_input.contains("不准说") || speech_input.contains("不曾说") || speech_input.contains("不要生说")
                   || speech_input.contains("不想说") || speech_input.contains("不深说") || speech_input.contains("不准说")
                   || speech_input.contains("停止伸缩") || speech_input.contains("不伸缩") || speech_input.contains("不行说")
                   || speech_input.contains("不要伸缩") || speech_input.contains("不森缩") || speech_input.contains("不伸说")
                   || speech_input.contains("停止森缩") || speech_input.contains("停止伸说")){
            return STRETCH_STOP;
        } else if  (speech_input.contains("fast") || speech_input.contains("faster") || speech_input.contains("fuck") || speech_input.contains("hard")
                   || speech_input.contains("harder") || speech_input.contains("deep") || speech_input.contains("deeper") || speech_input.contains("jack")
                   || speech_input.contains("more") || speech_input.contains("speed up") || speech_input.contains("too slow") || speech_input.contains("fast-forward")
                   || speech_input.contains("coming") || speech_input.contains("快") || speech_input.contains("太") || speech_input.contains("深")
                   || speech_input.contains("艹") || speech_input.contains("干") || speech_input.contains("操我") || speech_input.contains("草我")
                   || speech_input.contains("要来了") || speech_input.contains("我还要") || speech_input.contains("法克") || speech_input.contains("发克")
                   || speech_input.contains("加油") || speech_input.contains("加速") || speech_input.contains("大力") || speech_input.contains("用力")
                   || speech_input.contains("还差一点") || speech_input.contains("加把劲") || speech_input.contains("努力") || speech_input.contains("使劲")
                   || speech_input.contains("fast") || speech_input.contains("fuck") || speech_input.contains("harder") || speech_input.contains("jack")
                   || speech_input.contains("more") || speech_input.contains("harder") || speech_input.contains("甲油") || speech_input.contains("永利")
                   || speech_input.contains("十斤") || speech_input.contains("湿巾") || speech_input.contains("奴隶") || speech_input.contains("快易典")
                   || speech_input.contains("死劲") || speech_input.contains("加数") || speech_input.contains("假快") || speech_input.contains("假数")
                   || speech_input.contains("假速") || speech_input.contains("快一顶") || speech_input.contains("快顶") || speech_input.contains("用腻")
                   || speech_input.contains("大腻") || speech_input.contains("猛一点") || speech_input.contains("给力点") || speech_input.contains("加大速度")
                   || speech_input.contains("不够") || speech_input.contains("太慢了") || speech_input.contains("太轻了") || speech_input.contains("太弱了")
                   || speech_input.contains("太温柔")|| speech_input.contains("too slow") || speech_input.contains("假大速度") || speech_input.contains("假大数度")
                   || speech_input.contains("太满了") || speech_input.contains("太亲了") || speech_input.contains("假快假快") || speech_input.contains("快顶快顶")
                   || speech_input.contains("补够") || speech_input.contains("太落了") || speech_input.contains("太温楼")){
            // Pain words beat everything else in this group. "太快了很疼" reaches this group through
            // "快" and returns STOP_EQ instead of a speed change.
            if (speech_input.contains("疼") || speech_input.contains("痛") || speech_input.contains("难受")) return STOP_EQ;
            // Without a pain word, "太快了" contains "太快" and returns STRETCH_SPEED_SUBTRACT. "快点"
            // has neither and returns STRETCH_SPEED_ADD.
            if (speech_input.contains("太快") || speech_input.contains("太用力")) return STRETCH_SPEED_SUBTRACT;
            return STRETCH_SPEED_ADD;
         } else if (speech_input.contains("慢") || speech_input.contains("慢点") || speech_input.contains("减速")
                   || speech_input.contains("降速") || speech_input.contains("太用力了") || speech_input.contains("太快了")
                   || speech_input.contains("轻点") || speech_input.contains("轻一点") || speech_input.contains("过头了")
                   || speech_input.contains("温柔点") || speech_input.contains("slow") || speech_input.contains("slow down")
                   || speech_input.contains("gently") || speech_input.contains("softly") || speech_input.contains("满") || speech_input.contains("蛮")
                   || speech_input.contains("简述") || speech_input.contains("降数") || speech_input.contains("亲点")
                   || speech_input.contains("亲一点") || speech_input.contains("温楼点")
                   || speech_input.contains("慢顶") || speech_input.contains("慢一顶")
                   || speech_input.contains("满一顶") || speech_input.contains("满一点")
                   || speech_input.contains("too fast") || speech_input.contains("轻顶") || speech_input.contains("慢顶")
                   || speech_input.contains("梦") || speech_input.contains("饭店") || speech_input.contains("放点")
                   || speech_input.contains("半点")){
            return STRETCH_SPEED_SUBTRACT;
        } else if  (speech_input.contains("stop") || speech_input.contains("stop it") || speech_input.contains("finish") || speech_input.contains("turn off")
                   || speech_input.contains("enough") || speech_input.contains("停") || speech_input.contains("瓶") || speech_input.contains("挺")
                   || speech_input.contains("听") || speech_input.contains("婷") || speech_input.contains("亭") || speech_input.contains("请")
                   || speech_input.contains("停止") || speech_input.contains("结束") || speech_input.contains("不玩了") || speech_input.contains("不完了")
                   || speech_input.contains("好了") || speech_input.contains("stop") || speech_input.contains("stop it") || speech_input.contains("finish")
                   || speech_input.contains("turn off") || speech_input.contains("疼") || speech_input.contains("痛") || speech_input.contains("难受")
                   || speech_input.contains("不玩了") || speech_input.contains("完成") || speech_input.contains("关机") || speech_input.contains("挺")
                   || speech_input.contains("听") ||  speech_input.contains("结素") || speech_input.contains("姐素") || speech_input.contains("姐束")
                   || speech_input.contains("停子") || speech_input.contains("挺止") || speech_input.contains("桶") || speech_input.contains("蓝瘦")
                   || speech_input.contains("囊瘦") || speech_input.contains("难so") || speech_input.contains("完层") || speech_input.contains("王成")
                   || speech_input.contains("光机") ||  speech_input.contains("到了") || speech_input.contains("够") || speech_input.contains("零")
                   || speech_input.contains("等") || speech_input.contains("陈")){
            return STOP_EQ;
        } else {
            // No group matched. When this happens inside the recursive call, the empty result lets
            // the start group return START_EQ.
            return "";
        }
    }
}
