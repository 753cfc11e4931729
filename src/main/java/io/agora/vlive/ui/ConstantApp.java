/*
 * App-wide constants plus two helpers. stripeColon trims an account to its part before "::".
 * ensureThirdPartyComponentReady lazily builds the QQ and WeChat clients and stores them on a
 * WorkerThread. The sample NAMES list is chosen once, when the class first loads, from the default
 * locale.
 */
package io.agora.vlive.ui;

import android.app.Activity;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import io.agora.vlive.R;
import io.agora.vlive.model.WorkerThread;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConstantApp {
    public static final String KEY_URL_DATA = "X_03sS_URL";

    public static final String APP_LAUNCHER_ICON = "android.resource://io.agora.vlive/2131230861";

    public static final String APP_LAUNCHER_ICON_REMOTE = "http://img1.cdn.example/res/share/alb_logo_2016_5.png";

    public static final int MAX_PEER_COUNT = 6;

    /**
     * Request codes are derived from base 1, giving 2, 3 and 4, so each permission request can be
     * told apart in its result callback.
     */
    public final static int BASE_VALUE_PERMISSION = 0X0001;
    public final static int PERMISSION_REQ_ID_RECORD_AUDIO = BASE_VALUE_PERMISSION + 1;
    public final static int PERMISSION_REQ_ID_CAMERA = BASE_VALUE_PERMISSION + 2;
    public final static int PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE = BASE_VALUE_PERMISSION + 3;

    /**
     * Public and not final. It is assigned only in the static block below, as a fixed-size list
     * from Arrays.asList, so add and remove throw.
     */
    public static List<String> NAMES;

    public static final String RTMP_URL = "http://broadcastapp.example";

    static {
        // Only an exact match with Locale.CHINA (zh_CN) picks the Chinese names; every other
        // locale, including other Chinese ones, gets the English list. The choice is not revisited
        // if the locale later changes.
        if(Locale.getDefault().equals(Locale.CHINA)) {
            NAMES = Arrays.asList("尤格萨隆","亚煞极","恩佐斯","克苏恩","瑟拉塞恩","奈普图隆",
                    "拉格纳罗斯","奥拉基尔","土元素","水元素","火元素","风元素","克尔苏加德","阿尔萨斯",
                    "瑞文戴尔","哈霍兰公主","夏克里尔","阿努巴拉克","死亡领主","暮光教徒","阿曼瑟尔","艾欧娜",
                    "诺甘农","阿格拉玛","卡兹格罗斯","米米尔隆","弗蕾亚","托里姆","霍迪尔","奥尔加隆",
                    "莱登","黑龙之王","红龙女王","青铜龙王","绿龙女王","奈法利安","黑龙公主",
                    "赛斯特拉","雷神","塞纳留斯","艾维娜","玛洛恩","湖之仙女","发条巨人",
                    "山岭巨人","海巨人","XT-002","布灵顿3000","萨格拉斯","阿克蒙德","基尔加丹",
                    "格罗玛什","古尔丹","古加尔","伊利丹","格鲁尔","魔能机甲","末日守卫","萨尔",
                    "希尔瓦纳斯","沃金","凯恩血蹄","格罗姆","加尔鲁什","奥格瑞姆","瓦里安","泰兰德",
                    "铜须","吉安娜","伯瓦尔","提里奥弗丁","维纶","麦迪文","阿卡玛","范达尔鹿盔",
                    "安东尼达斯","布莱恩","周卓","范克里夫","奥金尼祭司","光明使者","科赞秘术师",
                    "索瑞森","砰砰博士","神庙祭司","罗宁","芬利","火车王","霍格","部落勇士",
                    "联盟勇士","暴风守卫","银月城卫兵","持枪侍从","南海强盗","麻疯侏儒","小精灵",
                    "绿皮船长","碎石穴居人");
        } else {
            NAMES = Arrays.asList("YoggSaron", "Y'Shaarj", "N'Zoth", "C'Thun", "Therazane", "Neptulon",
                    "Ragnaros", "Al'Akir", "EarthElemental", "WaterElemental", "FireElemental",
                    "WindElemental", "Kel'Thuzad", "Arthas", "Rivendare", "Huhuran", "Xaril",
                    "Anub'arak", "Deathlord", "Twilight-Elder", "Aman'Thul", "Eonar", "Norgannon",
                    "Aggramar", "Khaz'Goroth", "Mimiron", "Freya", "Thorim", "Hodir", "Algalon",
                    "Ra-den", "Dragonlord", "Alexstrasza", "Nozdormu", "Ysera", "Nefarian", "Onyxia",
                    "Sinestra", "Lei-Shen", "Cenarius", "Aviana", "Malorne", "Maiden-of-the-Lake",
                    "Clockwork-Giant", "Mountain-Giant", "Sea-Giant", "XT-002", "Blingtron3000",
                    "Sargeras", "Archimonde", "Kil'jaeden", "Grommash", "Gul'dan", "Cho'gall",
                    "Illidan", "Gruul", "Fel-Reaver", "Doomguard", "Thrall", "Sylvanas", "Vol'jin",
                    "Cairne-Bloodhoof", "Grommash", "Garrosh", "Ogrim", "Varian", "Tyrande", "Magni",
                    "Jaina", "Bolvar", "Tirion-Fordring", "Velen", "Medivh", "Akama", "Fandral-Staghelm",
                    "Antonidas", "Brann", "Cho", "VanCleef", "Soulpriest", "Lightbringer", "Kezan-Mystic",
                    "Thaurissan", "Dr.-Boom", "Temple-Priest", "Rhonin", "Finley", "Leeroy-Jenkins",
                    "Hogger", "Horde-Champion", "Alliance-Champion", "Stormwind-Champion",
                    "Silvermoon-Guardian", "Lance-Carrier", "Southsea-Deckhand", "Leper-Gnome", "Wisp",
                    "Captain-Greenskin", "Stonesplinter-Trogg");
        }
    }

    /**
     * Returns the text before the first "::", so "user::42" gives "user". An account without "::"
     * comes back whole, and null stays null.
     */
    public static final String stripeColon(String account) {
        if(account == null)   return null;

        int pos = account.indexOf("::");
        if(pos < 0) return account;

        return account.substring(0, pos);
    }

    /**
     * Returns false when the activity is null or finishing, or the worker is null; otherwise it
     * returns true. The QQ and WeChat clients are built only while the worker has no config, so
     * later calls reuse the stored one.
     */
    public static boolean ensureThirdPartyComponentReady(Activity activity, WorkerThread worker) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        if (worker == null) {
            return false;
        }

        if (worker.getThirdPartyConfig() == null) {
            // Tencent.createInstance returning null is treated as a setup error and thrown as a
            // RuntimeException rather than returning false.
            Tencent tencent = Tencent.createInstance(activity.getString(R.string.qq_app_id),
                    activity.getApplicationContext());

            if (tencent == null) {
                throw new RuntimeException("Check logs related to Tencent SDK");
            }

            String wxAppId = activity.getString(R.string.wechat_app_id);
            IWXAPI wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), wxAppId, true);
            // The config is stored before registration, so the next line reads the WeChat API back
            // from the worker.
            worker.setThirdPartyConfig(new ThirdPartyConfig(wxApi, tencent));

            // Registers the app id with WeChat once, right after the client is created.
            worker.getThirdPartyConfig().mWXAPI.registerApp(wxAppId);
        }

        return true;
    }
}
