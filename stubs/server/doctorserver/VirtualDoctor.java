/*
 * STAND-IN for the virtual doctor, an AI service of the app's backend that no package provides.
 * A plain rule table answering from the words it gets (path VirtualDoctor, JSON in, JSON out), so that
 * every branch of the app's reply handling can be reached. Every reply holds all keys the app reads:
 * retflag, redflag, zjbb_jump, retfeature, retClass, retCode, vpage, retserial, singlemultiple,
 * modify_Content, manflag (int), retsex (int), retlist, retgretting, customer_info (int), functionparm,
 * ltalkname, functionname, retclientstr, retclient (array). Each turn (the customer's and the bot's)
 * is recorded as history under the consultation id zjbb_jump (XYWENZHENHIS, MESGHISTORY).
 *
 * The words: smsTEXT, with the serial of the previous reply (smsserial) and a space in front when the
 * previous reply asked something; the rest after the serial is the answer to that question.
 *
 * 1. Answers to a pending question (the serial matches the consultation's open question):
 *    serial B (body picker), answer a region number -> a question with buttons about that region
 *        (0/18 头部, 3 胸部, 4 私处, 5 背部, 6 臀部, 7 脖子, 12 腰部, 13 腹部, 14 四肢, 15 鼻子,
 *         16 耳朵, 17 嘴, 19 喉咙, 20 眼睛, 21 脸)
 *    serial Q (buttons), answer = one of the buttons -> conclusion (plain answer naming a department)
 *    any open question, answer 777 (the app's empty send) / 没有 / 没有了 -> conclusion
 *    serial R (info page) or Modify_flag 1, answer = the form's JSON -> plain confirmation of the form
 * 2. Keywords, first match wins (retgretting = plain answer):
 *    挂号 预约 登记              -> info page: customer_info 1, retserial R.., modify_Content = the
 *                                  profile {REGISTER_NAME, REGISTER_AGE, REGISTER_PHONE, REGISTER_NUMBER,
 *                                  REGISTER_SEX}, ltalkname 挂号信息, functionparm "2", retCode ZJBB021
 *    人工 客服                   -> hand-over: redflag "20001" (service agent), retflag "1"
 *    医生 专家 大夫 真人          -> hand-over: redflag "20002" (doctor agent), retflag "2"
 *    网页 文章 科普 资讯 知识     -> web page: manflag 100, retlist = http://127.0.0.1:18500/page/article?q=<words>,
 *                                  functionname 健康知识
 *    健康应用                    -> manflag 4 (the other app) with a plain answer
 *    头痛 头疼 发烧 发热 咳嗽 失眠 拉肚子 腹泻 感冒
 *                                -> question with buttons: retlist {cont:"<symptom>持续多久了？", btns:[
 *                                  不到一天, 一到三天, 三天以上 (type 1), 转人工 (type 3)], btn_align 0, btn_type 0},
 *                                  retserial Q.., retCode ZJBB001
 *    痛 疼 不舒服 难受 部位 哪里  -> body picker: manflag 1, retsex 1 (profile sex M or unknown) / 2 (W),
 *                                  retlist {cont: prompt}, retserial B.., retCode ZJBB011
 *    没有其他症状 没有了 清楚了   -> conclusion of what was said so far
 *    位置 东经 西经 北纬 南纬     -> plain answer about the place
 *    你好 您好 在吗 hello hi 嗨   -> plain greeting (with the profile name)
 *    谢谢 感谢                   -> plain answer counting the consultations
 *    anything else               -> plain answer quoting the words
 *    (every reply not named otherwise: retflag "0", redflag "", manflag 0, customer_info 0, retserial "")
 *    empty words                 -> retflag 3 (nothing to answer; the app ignores it), not recorded
 * A conclusion closes the consultation; the next words open a new one (new zjbb_jump).
 */
package doctorserver;

import static doctorserver.StandInServer.BASE;
import static doctorserver.StandInServer.o;
import static doctorserver.StandInServer.put;
import static doctorserver.StandInServer.puts;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class VirtualDoctor {
	static final String AGENT_SERVICE = "20001", AGENT_DOCTOR = "20002";

	static final String[][] RULES = {
			{ "INFO", "挂号", "预约", "登记" },
			{ "AGENT_SERVICE", "人工", "客服" },
			{ "AGENT_DOCTOR", "医生", "专家", "大夫", "真人" },
			{ "WEB", "网页", "文章", "科普", "资讯", "知识" },
			{ "APP", "健康应用" },
			{ "SYMPTOM", "头痛", "头疼", "发烧", "发热", "咳嗽", "失眠", "拉肚子", "腹泻", "感冒" },
			{ "BODY", "痛", "疼", "不舒服", "难受", "部位", "哪里" },
			{ "DONE", "没有其他症状", "没有了", "清楚了" },
			{ "PLACE", "位置", "东经", "西经", "北纬", "南纬" },
			{ "HELLO", "你好", "您好", "在吗", "hello", "hi", "嗨" },
			{ "THANKS", "谢谢", "感谢" } };

	static final Map<Integer, String> REGIONS = new LinkedHashMap<>();
	static {
		String[] r = { "0头部", "3胸部", "4私处", "5背部", "6臀部", "7脖子", "12腰部", "13腹部", "14四肢", "15鼻子",
				"16耳朵", "17嘴", "18头部", "19喉咙", "20眼睛", "21脸" };
		for (String s : r) {
			int i = 0;
			while (Character.isDigit(s.charAt(i))) i++;
			REGIONS.put(Integer.valueOf(s.substring(0, i)), s.substring(i));
		}
	}

	/** Department by the words of the facts: first match. */
	static final String[][] DEPTS = { { "眼科", "眼" }, { "耳鼻喉科", "耳", "鼻", "喉", "嘴" }, { "神经内科", "头", "失眠" },
			{ "呼吸内科", "胸", "咳嗽", "发烧", "发热", "感冒" }, { "消化内科", "腹", "拉肚子", "腹泻" },
			{ "骨科", "腰", "背", "四肢", "臀", "脖子" }, { "皮肤科", "脸", "痒" }, { "泌尿外科", "私处" } };

	static final class Consult {
		String id, customerId, first = "", pendSerial = "", pendTopic = "", pendFact = "", dept = "";
		char pendKind;
		List<String> pendBtns = new ArrayList<>(), facts = new ArrayList<>();
		Date created = new Date();
		int turns;
		boolean closed;
	}

	static final Map<String, Consult> consults = new LinkedHashMap<>();

	private VirtualDoctor() {
	}

	/** Called under StandInServer.LOCK. */
	static JSONObject answer(StandInServer.Customer cu, JSONObject q) {
		String text = q.optString("smsTEXT").trim(), serial = q.optString("smsserial").trim();
		Consult c = consults.get(q.optString("zjbb_jump"));
		if (c == null || c.closed || !c.customerId.equals(cu.id)) {
			c = new Consult();
			c.id = "Z" + StandInServer.next();
			c.customerId = cu.id;
		}
		String ans = text;
		char kind = 0;
		if (!serial.isEmpty() && (text.startsWith(serial + " ") || text.equals(serial))) {
			ans = text.substring(serial.length()).trim();
			kind = serial.equals(c.pendSerial) ? c.pendKind : 0;
		}
		JSONObject r = base(c, cu);
		if (ans.isEmpty()) {
			puts(r, "retflag", "3", "zjbb_jump", q.optString("zjbb_jump"));
			return r;
		}
		if (!consults.containsKey(c.id)) consults.put(c.id, c);
		String shown = q.optString("original_smstext").trim();
		shown = shown.isEmpty() || q.has("phonetype") && "555".equals(q.optString("phonetype")) ? ans : shown;
		if (c.turns == 0) c.first = shown;
		c.turns++;
		cu.addLog(1, shown, "", c.id);
		List<String> btns = new ArrayList<>(c.pendBtns);
		String topic = c.pendTopic, fact = c.pendFact;
		c.pendSerial = "";
		c.pendKind = 0;
		c.pendBtns.clear();
		c.pendTopic = "";
		c.pendFact = "";

		String bot = null; // the bot turn's text for history
		JSONObject form = ans.startsWith("{") ? StandInServer.parse(ans) : null;
		if (form != null && (kind == 'R' || "1".equals(q.optString("Modify_flag")))) {
			bot = confirmForm(cu, form);
			puts(r, "retgretting", bot, "retClass", "REGISTER");
		} else if (kind == 'B' && ans.matches("\\d+")) {
			String region = REGIONS.containsKey(Integer.valueOf(ans)) ? REGIONS.get(Integer.valueOf(ans)) : "所选部位";
			bot = ask(c, r, "您的" + region + "是哪种不舒服？", new String[] { "疼痛", "酸胀", "发痒", "说不清" }, region + "%s", region + "不适");
		} else if (kind != 0 && isNone(ans) || kind == 'Q' && btns.contains(ans)) {
			if (!isNone(ans) || !fact.isEmpty()) c.facts.add(isNone(ans) ? fact : String.format(topic, ans));
			bot = conclude(c, cu, r);
		} else {
			bot = byKeywords(c, cu, r, ans);
		}
		cu.addLog(0, bot, "", c.id);
		return r;
	}

	static String byKeywords(Consult c, StandInServer.Customer cu, JSONObject r, String ans) {
		String low = ans.toLowerCase(), branch = "ECHO", word = "";
		outer:
		for (String[] rule : RULES) {
			for (int i = 1; i < rule.length; i++) {
				if (low.contains(rule[i])) {
					branch = rule[0];
					word = rule[i];
					break outer;
				}
			}
		}
		put(r, "retClass", branch);
		switch (branch) {
		case "INFO": {
			c.pendSerial = "R" + StandInServer.next();
			c.pendKind = 'R';
			String g = "好的，请填写就诊人的信息，小壹帮您挂号";
			puts(r, "retgretting", g, "customer_info", 1, "retserial", c.pendSerial,
					"modify_Content", cu.registerInfo().toString(), "ltalkname", "挂号信息", "functionparm", "2",
					"retCode", "ZJBB021");
			return o("cont", g).toString();
		}
		case "AGENT_SERVICE":
		case "AGENT_DOCTOR": {
			boolean doc = branch.equals("AGENT_DOCTOR");
			String agent = doc ? AGENT_DOCTOR : AGENT_SERVICE, g = doc ? "正在为您转接医生，请稍候…" : "正在为您转接人工客服，请稍候…";
			puts(r, "redflag", agent, "retflag", doc ? "2" : "1", "retgretting", g);
			StandInServer.list(StandInServer.inbox, agent).add(o("type", "handover", "customerId", cu.id, "zjbb_jump", c.id,
					"sms_req_content", ans, "SERVICE_TYPE", doc ? "2" : "1", "received", String.valueOf(System.currentTimeMillis())));
			return o("cont", g).toString();
		}
		case "WEB": {
			String url = BASE + "page/article?q=" + URLEncoder.encode(ans, StandardCharsets.UTF_8);
			puts(r, "manflag", 100, "retlist", url, "functionname", "健康知识");
			return o("cont", "为您打开健康知识：" + url).toString();
		}
		case "APP": {
			String g = "进入健康应用可以查看更多信息";
			puts(r, "manflag", 4, "retgretting", g);
			return o("cont", g).toString();
		}
		case "SYMPTOM":
			return ask(c, r, word + "持续多久了？", new String[] { "不到一天", "一到三天", "三天以上" }, word + "，持续%s", word);
		case "BODY": {
			c.pendSerial = "B" + StandInServer.next();
			c.pendKind = 'B';
			String prompt = "请在人体图上点一下您不舒服的部位";
			puts(r, "manflag", 1, "retlist", o("cont", prompt).toString(), "retserial", c.pendSerial,
					"retCode", "ZJBB011");
			return o("cont", prompt).toString();
		}
		case "DONE":
			return conclude(c, cu, r);
		case "PLACE":
			return plain(r, "小壹记下了您的位置（" + ans + "）。需要的话可以对我说“挂号”，我帮您约附近的医院。");
		case "HELLO":
			return plain(r, "您好" + (cu.name.isEmpty() ? "" : "，" + cu.name) + "！我是多美小壹，哪里不舒服可以告诉我，也可以说“挂号”或“转人工”。");
		case "THANKS": {
			int n = 0;
			for (Consult x : consults.values()) n += x.customerId.equals(cu.id) ? 1 : 0;
			return plain(r, "不客气！这是您在小壹这里的第" + n + "次咨询，祝您早日康复！");
		}
		default:
			return plain(r, "小壹还不太明白“" + ans + "”。您可以说说哪里不舒服（比如“头痛”），或者说“挂号”、“转人工”。");
		}
	}

	static JSONObject base(Consult c, StandInServer.Customer cu) {
		return o("retflag", "0", "redflag", "", "zjbb_jump", c.id, "retfeature", "1", "retClass", "", "retCode", "",
				"vpage", String.valueOf(c.turns + 1), "retserial", "", "singlemultiple", "0", "modify_Content", "",
				"manflag", 0, "retsex", "W".equals(cu.sex) ? 2 : 1, "retlist", "", "retgretting", "", "customer_info", 0,
				"functionparm", "", "ltalkname", "多美小壹", "functionname", "", "retclientstr", "", "retclient", new JSONArray());
	}

	static String plain(JSONObject r, String text) {
		put(r, "retgretting", text);
		return o("cont", text).toString();
	}

	/** A question with buttons (+ a hand-over button, type 3); topic formats the answer as a fact, fact is kept on 777. */
	static String ask(Consult c, JSONObject r, String question, String[] answers, String topic, String fact) {
		c.pendSerial = "Q" + StandInServer.next();
		c.pendKind = 'Q';
		c.pendTopic = topic;
		c.pendFact = fact;
		JSONArray btns = new JSONArray();
		for (String a : answers) {
			c.pendBtns.add(a);
			btns.put(o("cont", a, "type", 1));
		}
		btns.put(o("cont", "转人工", "type", 3));
		JSONObject list = o("cont", question, "btns", btns, "btn_align", 0, "btn_type", 0);
		puts(r, "retlist", list.toString(), "retserial", c.pendSerial, "retCode", "ZJBB001", "retClass", "SYMPTOM");
		return list.toString();
	}

	static boolean isNone(String s) {
		return s.equals("777") || s.contains("没有其他症状") || s.equals("没有了") || s.equals("没有");
	}

	static String conclude(Consult c, StandInServer.Customer cu, JSONObject r) {
		String all = String.join("；", c.facts), dept = "全科";
		outer:
		for (String[] d : DEPTS) {
			for (int i = 1; i < d.length; i++) {
				if (all.contains(d[i])) {
					dept = d[0].equals("泌尿外科") && "W".equals(cu.sex) ? "妇科" : d[0];
					break outer;
				}
			}
		}
		c.dept = dept;
		c.closed = true;
		puts(r, "retCode", "ZJBB002", "retClass", "DIAGNOSE");
		return plain(r, c.facts.isEmpty() ? "好的，您没有说具体的不适。如果之后哪里不舒服，随时告诉小壹。"
				: "根据您描述的情况（" + all + "），建议您到" + dept + "就诊，注意休息、多喝水。需要挂号请对我说“挂号”，找医生请说“医生”。");
	}

	static String confirmForm(StandInServer.Customer cu, JSONObject f) {
		String name = f.optString("REGISTER_NAME"), age = f.optString("REGISTER_AGE"), phone = f.optString("REGISTER_PHONE");
		String sex = f.optString("REGISTER_SEX"), number = f.optString("REGISTER_NUMBER");
		if (cu.name.isEmpty()) cu.name = name;
		if (cu.age.isEmpty()) cu.age = age;
		if (cu.sex.isEmpty()) cu.sex = sex.startsWith("女") || sex.equals("W") ? "W" : sex.isEmpty() ? "" : "M";
		if (cu.idNumber.isEmpty()) cu.idNumber = number;
		String s = sex.equals("M") ? "男" : sex.equals("W") ? "女" : sex;
		return "好的，已为您登记：" + name + "，" + s + "，" + age + "岁，电话" + phone
				+ (number.isEmpty() ? "" : "，证件号" + number) + "。客服稍后会联系您确认挂号。";
	}

	// ------------------------------------------------------------------ history, wisdom, pages

	/** XYWENZHENHIS: no id = one row per consultation (newest first); an id = that consultation's turns. */
	static StandInServer.Reply consultations(StandInServer.Customer cu, String id) {
		if (cu == null) return StandInServer.fail("用户不存在");
		JSONArray a = new JSONArray();
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		if (id.isEmpty()) {
			List<Consult> mine = new ArrayList<>();
			for (Consult c : consults.values()) {
				if (c.customerId.equals(cu.id)) mine.add(0, c);
			}
			for (Consult c : mine) {
				a.put(o("zjbb_jump", c.id, "retlist", c.first, "PARA_NOTE_TIME", f.format(c.created), "dept", c.dept));
			}
		} else {
			for (JSONObject row : cu.log) {
				if (id.equals(row.optString("zjbb_jump"))) a.put(row);
			}
		}
		return StandInServer.ok("", o("c_main30", a));
	}

	/** INTELLIGENCEBALL: one record per consultation, newest first; the percent falls with each symptom found. */
	static StandInServer.Reply wisdom(StandInServer.Customer cu) {
		JSONArray a = new JSONArray();
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		if (cu != null) {
			List<Consult> mine = new ArrayList<>();
			for (Consult c : consults.values()) {
				if (c.customerId.equals(cu.id)) mine.add(0, c);
			}
			for (Consult c : mine) {
				double pct = Math.max(0.1, 1.0 - 0.15 * c.facts.size());
				String desc = "问诊“" + c.first + "”：" + (c.facts.isEmpty() ? "未发现明显不适" : String.join("；", c.facts))
						+ (c.dept.isEmpty() ? "" : "，建议" + c.dept);
				a.put(o("RECORD_PERCENT", String.format("%.2f", pct), "RECORD_DATE", f.format(c.created), "RECORD_DESC", desc));
			}
		}
		if (a.length() == 0) return StandInServer.fail("您还没有问诊记录，先和小壹聊聊吧");
		return StandInServer.ok("", a);
	}

	/** The web page of the WEB branch: a short article about the words it was asked with. */
	static StandInServer.Reply article(String q) {
		StringBuilder b = new StringBuilder("<p>您问的是：" + StandInServer.esc(q) + "</p>");
		for (String[] d : DEPTS) {
			for (int i = 1; i < d.length; i++) {
				if (q.contains(d[i])) b.append("<p>与“").append(d[i]).append("”有关的不适，一般看").append(d[0]).append("。</p>");
			}
		}
		b.append("<p>规律作息、均衡饮食、适量运动，是保持健康的基础。</p>");
		return StandInServer.html("健康知识", b.toString());
	}
}
