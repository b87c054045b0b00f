/*
 * A small working stand-in for the servers the app talks to, which can't be had here: the
 * app's own web site (feedback form, net-books list, covers and book zips) and the youdao
 * web dictionary API. It listens on 127.0.0.1:80, the port the app's URLs name; the hosts
 * file stubs/hosts maps www.reading-app.example, fanyi.youdao.com and localhost to 127.0.0.1
 * for a JVM started with -Djdk.net.hosts.file=stubs/hosts. Every answer is worked out from the
 * request and from the files under booksDir; nothing is canned.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReadingServer {
	public static final int PORT = 80;
	public static final String BaseUrl = "http://www.reading-app.example";
	// Longest text the dictionary translates; longer ones get errorCode 20.
	public static final int MaxQueryLength = 200;

	// Word list of the dictionary: word -> { translation, phonetic, explains separated by "|" }.
	private static final Map<String, String[]> WORDS = new LinkedHashMap<String, String[]>();
	// Phrases made of words of the list: phrase -> web meanings separated by "|".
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
		PHRASES.put("old river", "古河道");
		PHRASES.put("book house", "书屋");
		PHRASES.put("story book", "故事书");
		PHRASES.put("word book", "单词本|词汇手册");
		PHRASES.put("read a book", "读书|看书");
		PHRASES.put("water light", "水光");
		PHRASES.put("tree house", "树屋");
		PHRASES.put("boat house", "船屋|船库");
		PHRASES.put("day and night", "日日夜夜|昼夜");
		PHRASES.put("night light", "夜灯");
		PHRASES.put("sun light", "阳光");
		PHRASES.put("moon light", "月光");
		PHRASES.put("old friend", "老朋友");
		PHRASES.put("old city", "老城|旧城区");
		PHRASES.put("city road", "城市道路");
		PHRASES.put("time and time again", "一次又一次|屡次");
	}

	private final File booksDir;
	private final File feedbackFile;
	private HttpServer server = null;
	private ExecutorService executor = null;

	public ReadingServer(File booksDir, File feedbackFile) {
		this.booksDir = booksDir;
		this.feedbackFile = feedbackFile;
	}

	public void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(
				InetAddress.getByName("127.0.0.1"), PORT), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					dispatch(exchange);
				} catch (Exception e) {
					send(exchange, 500, "text/plain; charset=utf-8",
							("Error: " + e).getBytes(StandardCharsets.UTF_8));
				} finally {
					exchange.close();
				}
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();

		if (path.equals("/feedback.php")) {
			if (!method.equals("POST")) {
				send(exchange, 405, "text/plain; charset=utf-8", utf8("Failed\n"));
				return;
			}
			String body = new String(readAll(exchange.getRequestBody()),
					StandardCharsets.UTF_8);
			send(exchange, 200, "text/plain; charset=utf-8",
					utf8(feedback(parseForm(body).get("fdcontent")) + "\n"));
			return;
		}
		if (!method.equals("GET")) {
			send(exchange, 405, "text/plain; charset=utf-8", utf8("Method not allowed\n"));
			return;
		}
		if (path.equals("/openapi.do")) {
			sendJson(exchange, translate(parseForm(rawQuery(exchange))));
		} else if (path.equals("/netbooks.json")) {
			sendJson(exchange, netbooks());
		} else if (path.startsWith("/books/") && path.endsWith(".zip")) {
			File bookDir = bookFolder(path.substring(7, path.length() - 4));
			if (bookDir == null) {
				notFound(exchange);
			} else {
				send(exchange, 200, "application/zip", zipBook(bookDir));
			}
		} else if (path.startsWith("/books/") && path.endsWith("/cover.jpg")) {
			File bookDir = bookFolder(path.substring(7, path.length() - 10));
			File cover = (bookDir == null) ? null : new File(bookDir, "cover.jpg");
			if (cover == null || !cover.isFile()) {
				notFound(exchange);
			} else {
				send(exchange, 200, "image/jpeg", Files.readAllBytes(cover.toPath()));
			}
		} else {
			notFound(exchange);
		}
	}

	// Appends the text as one line; line breaks inside it become spaces.
	private String feedback(String text) throws IOException {
		if (text == null || text.trim().equals(""))
			return "Failed";
		String line = text.trim().replaceAll("[\\r\\n]+", " ");
		synchronized (this) {
			File parent = feedbackFile.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			Writer w = new OutputStreamWriter(new FileOutputStream(feedbackFile,
					true), StandardCharsets.UTF_8);
			try {
				w.write(line + "\n");
			} finally {
				w.close();
			}
		}
		return "Success";
	}

	// The youdao openapi answer for the parameters: error codes 50 (no key), 20 (too long),
	// 40 (unsupported language), 30 (not translatable), otherwise 0 with the translation.
	private String translate(Map<String, String> params) {
		String q = params.get("q");
		StringBuilder sb = new StringBuilder("{");
		if (!params.containsKey("key")) {
			return errorJson(50, q);
		}
		if (q == null)
			return errorJson(30, q);
		if (q.length() > MaxQueryLength)
			return errorJson(20, q);
		boolean chinese = false;
		for (int i = 0; i < q.length(); i++) {
			int c = q.codePointAt(i);
			if (Character.isLetter(c)) {
				if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)
					chinese = true;
				else if (c >= 128)
					return errorJson(40, q);
			}
		}
		String key = q.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
		List<String> translation = new ArrayList<String>();
		List<String> explains = new ArrayList<String>();
		String phonetic = null;
		if (chinese) {
			// Chinese to English: the words whose translation or explanations hold the text.
			for (Map.Entry<String, String[]> e : WORDS.entrySet()) {
				if (e.getValue()[0].equals(key)) {
					translation.add(e.getKey());
				} else if (e.getValue()[2].contains(key)) {
					explains.add(e.getKey());
				}
			}
			for (Map.Entry<String, String> e : PHRASES.entrySet()) {
				if (Arrays.asList(e.getValue().split("\\|")).contains(key))
					translation.add(e.getKey());
			}
			explains.addAll(0, translation);
			if (translation.isEmpty() && !explains.isEmpty())
				translation.add(explains.get(0));
		} else if (WORDS.containsKey(key)) {
			String[] entry = WORDS.get(key);
			translation.add(entry[0]);
			phonetic = entry[1];
			explains.addAll(Arrays.asList(entry[2].split("\\|")));
		} else if (PHRASES.containsKey(key)) {
			translation.add(PHRASES.get(key).split("\\|")[0]);
		}
		if (translation.isEmpty())
			return errorJson(30, q);

		sb.append("\"translation\":").append(jsonArray(translation));
		if (phonetic != null || !explains.isEmpty()) {
			sb.append(",\"basic\":{");
			if (phonetic != null)
				sb.append("\"phonetic\":").append(quote(phonetic)).append(",");
			sb.append("\"explains\":").append(jsonArray(explains)).append("}");
		}
		sb.append(",\"query\":").append(quote(q)).append(",\"errorCode\":0");

		// Web meanings: the word itself, then the phrases of the list that contain it.
		List<String> web = new ArrayList<String>();
		if (!chinese) {
			if (WORDS.containsKey(key))
				web.add("{\"key\":" + quote(key) + ",\"value\":"
						+ jsonArray(explainWords(WORDS.get(key)[2])) + "}");
			for (Map.Entry<String, String> e : PHRASES.entrySet()) {
				if (web.size() >= 3)
					break;
				String phrase = " " + e.getKey() + " ";
				if (phrase.contains(" " + key + " "))
					web.add("{\"key\":" + quote(e.getKey()) + ",\"value\":"
							+ jsonArray(Arrays.asList(e.getValue().split("\\|"))) + "}");
			}
		}
		if (!web.isEmpty())
			sb.append(",\"web\":[").append(String.join(",", web)).append("]");
		return sb.append("}").toString();
	}

	// The Chinese words of the explanations, without the part of speech: "n. 书；书籍" -> 书, 书籍.
	private static List<String> explainWords(String explains) {
		List<String> list = new ArrayList<String>();
		for (String part : explains.split("\\|")) {
			String meanings = part.substring(part.indexOf(' ') + 1);
			for (String m : meanings.split("；")) {
				if (!list.contains(m))
					list.add(m);
			}
		}
		return list;
	}

	private static String errorJson(int errorCode, String q) {
		if (q == null)
			return "{\"errorCode\":" + errorCode + "}";
		return "{\"query\":" + quote(q) + ",\"errorCode\":" + errorCode + "}";
	}

	// The book folders under booksDir, read at request time.
	private String netbooks() throws IOException {
		List<String> books = new ArrayList<String>();
		File[] dirs = booksDir.listFiles();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				if (bookFolder(dir.getName()) == null)
					continue;
				String code = dir.getName();
				String enTitle = code;
				String cnTitle = "";
				File titleFile = new File(dir, "title.txt");
				if (titleFile.isFile()) {
					List<String> lines = Files.readAllLines(titleFile.toPath(),
							StandardCharsets.UTF_8);
					if (lines.size() > 0)
						enTitle = lines.get(0).replace("\uFEFF", "").trim();
					if (lines.size() > 1)
						cnTitle = lines.get(1).trim();
				}
				books.add("{\"code\":" + quote(code) + ",\"entitle\":"
						+ quote(enTitle) + ",\"cntitle\":" + quote(cnTitle)
						+ ",\"cover\":" + quote(BaseUrl + "/books/" + code + "/cover.jpg")
						+ ",\"zip\":" + quote(BaseUrl + "/books/" + code + ".zip") + "}");
			}
		}
		return "{\"books\":[" + String.join(",", books) + "]}";
	}

	// The folder of a book code (five letters or digits, holding a toc.ncx), or null.
	private File bookFolder(String code) {
		if (!code.matches("[A-Za-z0-9]{5}"))
			return null;
		File dir = new File(booksDir, code);
		if (!dir.isDirectory() || !new File(dir, "toc.ncx").isFile())
			return null;
		return dir;
	}

	private static byte[] zipBook(File bookDir) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		addToZip(zos, bookDir, "");
		zos.close();
		return bos.toByteArray();
	}

	private static void addToZip(ZipOutputStream zos, File dir, String prefix)
			throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			String name = prefix + f.getName();
			if (f.isDirectory()) {
				addToZip(zos, f, name + "/");
			} else if (!name.equals("title.txt")) {
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(f.lastModified());
				zos.putNextEntry(entry);
				Files.copy(f.toPath(), zos);
				zos.closeEntry();
			}
		}
	}

	// The query string as sent. Bytes that were not percent-encoded arrive as ISO-8859-1
	// characters and are read again as UTF-8.
	private static String rawQuery(HttpExchange exchange) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null)
			return null;
		for (int i = 0; i < query.length(); i++) {
			if (query.charAt(i) > 0xff)
				return query;
		}
		return new String(query.getBytes(StandardCharsets.ISO_8859_1),
				StandardCharsets.UTF_8);
	}

	// Decodes a url-encoded form or query string; the first value of a name wins.
	private static Map<String, String> parseForm(String s) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (s == null)
			return map;
		for (String pair : s.split("&")) {
			if (pair.equals(""))
				continue;
			int eq = pair.indexOf('=');
			String name = (eq < 0) ? pair : pair.substring(0, eq);
			String value = (eq < 0) ? "" : pair.substring(eq + 1);
			try {
				name = URLDecoder.decode(name, "UTF-8");
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				continue;
			}
			if (!map.containsKey(name))
				map.put(name, value);
		}
		return map;
	}

	private static String jsonArray(List<String> items) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < items.size(); i++) {
			if (i > 0)
				sb.append(",");
			sb.append(quote(items.get(i)));
		}
		return sb.append("]").toString();
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.append("\"").toString();
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4 * 1024];
		int r;
		while ((r = is.read(buf)) != -1)
			bos.write(buf, 0, r);
		return bos.toByteArray();
	}

	private static void sendJson(HttpExchange exchange, String json) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", utf8(json));
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		send(exchange, 404, "text/plain; charset=utf-8", utf8("Not found\n"));
	}

	private static void send(HttpExchange exchange, int status, String contentType,
			byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, (body.length == 0) ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	// Runs the stand-in on its own: [booksDir [feedbackFile]], by default stubs/server/books
	// and target/feedback.txt. It serves until the process is stopped.
	public static void main(String[] args) throws IOException {
		File books = new File(args.length > 0 ? args[0] : "stubs/server/books");
		File feedback = new File(args.length > 1 ? args[1] : "target/feedback.txt");
		new ReadingServer(books, feedback).start();
		System.out.println("ReadingServer listening on 127.0.0.1:" + PORT
				+ ", books in " + books.getAbsolutePath());
	}
}
