/*
 * A stand-in for the servers the app talks to: its web site (feedback form, net-books list,
 * covers and book zips) and the youdao dictionary API, on 127.0.0.1:80; stubs/hosts maps the
 * app's server names there. Answers are worked out from the request and the files in booksDir.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReadingServer {
	private static final String BaseUrl = "http://www.reading-app.example";

	// word -> { translation, phonetic, explains separated by "|" }
	private static final Map<String, String[]> WORDS = new HashMap<String, String[]>();
	// phrase -> web meanings separated by "|"
	private static final Map<String, String> PHRASES = new LinkedHashMap<String, String>();

	static {
		WORDS.put("book", new String[] { "书", "bʊk", "n. 书；书籍；卷；账簿|vt. 预订；登记" });
		WORDS.put("river", new String[] { "河", "'rɪvə", "n. 河；江；河流；巨流" });
		WORDS.put("read", new String[] { "阅读", "riːd", "vt. 阅读；读懂；朗读|vi. 读；读起来" });
		WORDS.put("water", new String[] { "水", "'wɔːtə", "n. 水；水域；海水|vt. 给…浇水；供以水" });
		WORDS.put("house", new String[] { "房子", "haʊs", "n. 房子；住宅；家庭|vt. 给…房子住；收藏" });
		WORDS.put("tree", new String[] { "树", "triː", "n. 树；木料；树状图" });
		WORDS.put("boat", new String[] { "船", "bəʊt", "n. 小船；轮船|vi. 划船" });
		WORDS.put("bank", new String[] { "银行", "bæŋk", "n. 银行；岸；堤|vi. 存款" });
		WORDS.put("light", new String[] { "光", "laɪt", "n. 光；光线；灯|adj. 轻的；明亮的|vt. 点燃；照亮" });
		WORDS.put("night", new String[] { "夜晚", "naɪt", "n. 夜晚；黑夜；晚上" });
		WORDS.put("day", new String[] { "天", "deɪ", "n. 一天；白天；时代" });
		WORDS.put("time", new String[] { "时间", "taɪm", "n. 时间；时代；次数|vt. 计时；安排…的时间" });
		WORDS.put("story", new String[] { "故事", "'stɔːrɪ", "n. 故事；小说；楼层" });
		WORDS.put("chapter", new String[] { "章", "'tʃæptə", "n. 章；回；分会" });
		WORDS.put("word", new String[] { "单词", "wɜːd", "n. 单词；话语；消息；诺言" });
		WORDS.put("friend", new String[] { "朋友", "frend", "n. 朋友；支持者" });
		WORDS.put("city", new String[] { "城市", "'sɪtɪ", "n. 城市；都市；全市居民" });
		WORDS.put("sun", new String[] { "太阳", "sʌn", "n. 太阳；阳光|vi. 晒太阳" });
		WORDS.put("moon", new String[] { "月亮", "muːn", "n. 月亮；月球；卫星" });
		WORDS.put("old", new String[] { "老的", "əʊld", "adj. 老的；古老的；旧的" });
		WORDS.put("road", new String[] { "路", "rəʊd", "n. 道路；公路；途径" });

		PHRASES.put("river bank", "河岸|河堤");
		PHRASES.put("river boat", "内河船|江轮");
		PHRASES.put("story book", "故事书");
		PHRASES.put("moon light", "月光");
		PHRASES.put("old friend", "老朋友");
	}

	private final File booksDir;
	private final File feedbackFile;
	private HttpServer server = null;

	public ReadingServer(File booksDir, File feedbackFile) {
		this.booksDir = booksDir;
		this.feedbackFile = feedbackFile;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			try {
				dispatch(exchange);
			} catch (Exception e) { // a missing book or cover, a request without q
				send(exchange, 500, ("Error: " + e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/feedback.php")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			send(exchange, 200, utf8(feedback(parseForm(body).get("fdcontent")) + "\n"));
		} else if (path.equals("/openapi.do")) {
			send(exchange, 200, utf8(translate(parseForm(exchange.getRequestURI().getRawQuery()))));
		} else if (path.equals("/netbooks.json")) {
			send(exchange, 200, utf8(netbooks()));
		} else if (path.startsWith("/books/") && path.endsWith(".zip")) {
			send(exchange, 200, zipBook(new File(booksDir, path.substring(7, path.length() - 4))));
		} else if (path.startsWith("/books/") && path.endsWith("/cover.jpg")) {
			send(exchange, 200, Files.readAllBytes(new File(booksDir, path.substring(7)).toPath()));
		} else {
			send(exchange, 404, utf8("Not found\n"));
		}
	}

	// Appends the text and a line break.
	private String feedback(String text) throws IOException {
		if (text == null || text.trim().equals(""))
			return "Failed";
		Files.write(feedbackFile.toPath(), utf8(text.trim() + "\n"),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "Success";
	}

	// The youdao openapi answer: error codes 50 (no key), 20 (longer than 200), 40 (letters
	// neither ASCII nor CJK), 30 (not in the word list), otherwise 0 with the translation.
	private static String translate(Map<String, String> params) {
		String q = params.get("q");
		// Only the presence of key is checked in this stub, so any value passes, whereas the
		// youdao service rejects an invalid key with code 50.
		if (!params.containsKey("key"))
			return errorJson(50, q);
		if (q.length() > 200)
			return errorJson(20, q);
		for (int i = 0; i < q.length(); i++) {
			char c = q.charAt(i);
			if (Character.isLetter(c) && c >= 128
					&& Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN)
				return errorJson(40, q);
		}
		String key = q.trim().toLowerCase();
		String[] entry = WORDS.get(key);
		if (entry == null)
			return errorJson(30, q);

		// Web meanings: the word itself, then the phrases that contain it.
		List<String> web = new ArrayList<String>();
		web.add("{\"key\":" + quote(key) + ",\"value\":"
				+ jsonArray(entry[2].replaceAll("[a-z]+\\. ", "").split("[|；]")) + "}");
		for (Map.Entry<String, String> e : PHRASES.entrySet()) {
			if ((" " + e.getKey() + " ").contains(" " + key + " "))
				web.add("{\"key\":" + quote(e.getKey()) + ",\"value\":"
						+ jsonArray(e.getValue().split("\\|")) + "}");
		}
		return "{\"translation\":" + jsonArray(entry[0])
				+ ",\"basic\":{\"phonetic\":" + quote(entry[1]) + ",\"explains\":"
				+ jsonArray(entry[2].split("\\|")) + "},\"query\":" + quote(q)
				+ ",\"errorCode\":0,\"web\":[" + String.join(",", web) + "]}";
	}

	private static String errorJson(int errorCode, String q) {
		return "{" + (q == null ? "" : "\"query\":" + quote(q) + ",") + "\"errorCode\":"
				+ errorCode + "}";
	}

	// The book folders under booksDir, read at request time; title.txt holds the English and
	// the Chinese title.
	private String netbooks() throws IOException {
		List<String> books = new ArrayList<String>();
		File[] dirs = booksDir.listFiles(File::isDirectory);
		Arrays.sort(dirs);
		for (File dir : dirs) {
			String code = dir.getName();
			List<String> titles = Files.readAllLines(new File(dir, "title.txt").toPath(),
					StandardCharsets.UTF_8);
			books.add("{\"code\":" + quote(code) + ",\"entitle\":" + quote(titles.get(0))
					+ ",\"cntitle\":" + quote(titles.get(1))
					+ ",\"cover\":" + quote(BaseUrl + "/books/" + code + "/cover.jpg")
					+ ",\"zip\":" + quote(BaseUrl + "/books/" + code + ".zip") + "}");
		}
		return "{\"books\":[" + String.join(",", books) + "]}";
	}

	// The book's files, without title.txt.
	private static byte[] zipBook(File bookDir) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		for (File f : bookDir.listFiles()) {
			if (!f.getName().equals("title.txt")) {
				zos.putNextEntry(new ZipEntry(f.getName()));
				Files.copy(f.toPath(), zos);
				zos.closeEntry();
			}
		}
		zos.close();
		return bos.toByteArray();
	}

	// Decodes a url-encoded form or query string.
	private static Map<String, String> parseForm(String s) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : s.split("&")) {
			String[] nv = pair.split("=", 2);
			map.put(nv[0], nv.length < 2 ? "" : URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String jsonArray(String... items) {
		List<String> quoted = new ArrayList<String>();
		for (String item : items)
			quoted.add(quote(item));
		return "[" + String.join(",", quoted) + "]";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
