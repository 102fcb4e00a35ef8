// Stand-in for the recipe API server, which cannot be had here. It answers the app's requests from
// the made-up data in stubs/api/data.xml, computing each answer from the request, and serves plain
// placeholder PNGs for the images that data names. It listens on 127.0.0.1:80; the app's host
// name api.example is pointed at this machine by stubs/api/hosts (-Djdk.net.hosts.file).
// Alone: java stubs/api/apistub/ApiServer.java [data.xml] [upload folder]
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApiServer {
  static final String API = "/mobil_app/";
  static final int BLOGGER_FILTER = 784;

  private final Element data;
  private final File uploads;
  private final HttpServer server;
  /** Image paths the data names, each with its placeholder size. */
  private final Map<String, int[]> images = new HashMap<>();
  private int uploadCount;
  private final Map<String, Integer> hits = new HashMap<>();

  public ApiServer(File dataFile, File uploads) throws Exception {
    this.uploads = uploads;
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
    data = doc.getDocumentElement();
    for (Element r : elements("recipe")) {
      String base = "/files/mobil/recipes/" + r.getAttribute("id") + "/";
      String pic = r.getAttribute("pic");
      images.put(base + "la_" + pic, new int[] {80, 60});
      images.put(base + "ma_" + pic, new int[] {240, 180});
      images.put(base + pic, new int[] {640, 480});
      if (!r.getAttribute("ad_image").isEmpty())
        images.put(URI.create(r.getAttribute("ad_image")).getPath(), new int[] {320, 80});
    }
    for (Element b : elements("banner"))
      images.put("/static/images/mobilbanners/spar/an_" + b.getAttribute("file"), new int[] {320, 50});
    for (Element w : elements("wine")) {
      images.put("/static/images/wines/android/" + w.getAttribute("id") + "-a.png", new int[] {40, 100});
      images.put("/static/images/wines/android/big_" + w.getAttribute("id") + "-a.png", new int[] {200, 500});
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws Exception {
    ApiServer api = new ApiServer(new File(args.length > 0 ? args[0] : "stubs/api/data.xml"),
        new File(args.length > 1 ? args[1] : "target/uploads"));
    api.start();
    System.out.println("Recipe API stand-in on http://127.0.0.1:80" + API);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
    ((ExecutorService) server.getExecutor()).shutdownNow();
  }

  /** The uploads stored so far, oldest first. */
  public synchronized List<File> uploads() {
    List<File> files = new ArrayList<>();
    for (int i = 1; i <= uploadCount; i++)
      files.add(new File(uploads, "upload-" + i + ".jpg"));
    return files;
  }

  /** How many requests came for the path so far. */
  public synchronized int hits(String path) {
    return hits.getOrDefault(path, 0);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      synchronized (this) {
        hits.merge(path, 1, Integer::sum);
      }
      if (path.startsWith(API))
        api(ex, path.substring(API.length()).split("/"));
      else if (images.containsKey(path))
        send(ex, 200, "image/png", png(path, images.get(path)));
      else
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  private void api(HttpExchange ex, String[] p) throws IOException {
    String xml;
    switch (p[0]) {
      case "search": {
        Map<String, byte[]> form = multipart(ex);
        Set<Integer> filters = new HashSet<>();
        for (int i = 1; i < p.length; i++)
          filters.add(Integer.parseInt(p[i]));
        String text = text(form, "searchtext").toLowerCase(Locale.ROOT);
        List<Element> found = new ArrayList<>();
        for (Element r : elements("recipe"))
          if (r.getAttribute("name").toLowerCase(Locale.ROOT).contains(text) && hasFilters(r, filters))
            found.add(r);
        xml = recipes(found);
        break;
      }
      case "main_page_search": {
        List<Element> found = new ArrayList<>();
        for (Element r : elements("recipe"))
          if (fitsTime(r, p[1]) && (p[2].equals("false") || r.getAttribute("course").equals(p[2]))
              && (p[3].equals("false") || ids(r, "ingredients").contains(Integer.parseInt(p[3]))))
            found.add(r);
        xml = recipes(found);
        break;
      }
      case "recipe": {
        Element r = recipe(p[1]);
        if (r == null) {
          send(ex, 404, "text/plain", "no such recipe".getBytes(StandardCharsets.UTF_8));
          return;
        }
        xml = recipe(r);
        break;
      }
      case "wines": {
        StringBuilder b = new StringBuilder("<wines>");
        for (Element w : elements("wine"))
          if (p.length < 2 || w.getAttribute("id").equals(p[1]))
            b.append("<element>").append(tag("id", w.getAttribute("id"))).append(tag("name", w.getAttribute("name")))
                .append(tag("lead", w.getAttribute("lead"))).append(tag("amount", w.getAttribute("amount")))
                .append(tag("description", w.getAttribute("description"))).append(tag("pic_name", w.getAttribute("pic")))
                .append("</element>");
        xml = b.append("</wines>").toString();
        break;
      }
      case "tag_type": {
        StringBuilder b = new StringBuilder("<tags>");
        for (Element t : elements("tag"))
          if (t.getAttribute("type").equals(p[1]))
            b.append("<element>").append(tag("id", t.getAttribute("id"))).append(tag("tag_type", t.getAttribute("type")))
                .append(tag("name", t.getAttribute("name"))).append("</element>");
        xml = b.append("</tags>").toString();
        break;
      }
      case "help":
        xml = "<help>" + tag("help", data.getAttribute("help")) + "</help>";
        break;
      case "sale_pdf_link":
        xml = "<sale_pdf_link>" + tag("sale_pdf_link", data.getAttribute("sale_pdf")) + "</sale_pdf_link>";
        break;
      case "gps_coords": {
        StringBuilder b = new StringBuilder("<gps_coords>");
        for (Element s : elements("store"))
          b.append("<element>").append(tag("id", s.getAttribute("id"))).append(tag("x_coord", s.getAttribute("lon")))
              .append(tag("y_coord", s.getAttribute("lat"))).append(tag("name", s.getAttribute("name")))
              .append(tag("address", s.getAttribute("address"))).append(tag("comment", s.getAttribute("comment")))
              .append("</element>");
        xml = b.append("</gps_coords>").toString();
        break;
      }
      case "kepfeltoltes":
        xml = upload(multipart(ex));
        break;
      default:
        send(ex, 404, "text/plain", "unknown call".getBytes(StandardCharsets.UTF_8));
        return;
    }
    send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
  }

  private String upload(Map<String, byte[]> form) throws IOException {
    String name = text(form, "name"), email = text(form, "email"), id = text(form, "recipe_id");
    byte[] file = form.get("up-file-real");
    String error = null;
    if (name.isEmpty() || email.isEmpty())
      error = "<b>Hiányzó név vagy e-mail cím.</b>";
    else if (recipe(id) == null)
      error = "<b>Ismeretlen recept:</b> " + id;
    else if (file == null || file.length < 3 || (file[0] & 0xff) != 0xff || (file[1] & 0xff) != 0xd8)
      error = "<b>A feltöltött fájl nem JPEG kép.</b>";
    if (error != null)
      return "<response>" + tag("error", "1") + tag("message", error) + "</response>";
    synchronized (this) {
      uploads.mkdirs();
      Files.write(new File(uploads, "upload-" + (++uploadCount) + ".jpg").toPath(), file);
    }
    return "<response>" + tag("error", "0") + tag("message", "Köszönjük, " + name + "! A fotót megkaptuk.") + "</response>";
  }

  private boolean fitsTime(Element r, String timeId) {
    int minutes = Integer.parseInt(r.getAttribute("time"));
    switch (timeId) {
      case "false": case "1": return true;
      case "2": return minutes <= 15;
      case "3": return minutes <= 30;
      case "4": return minutes <= 45;
      case "5": return minutes <= 60;
      case "6": return minutes > 60;
      default: return false;
    }
  }

  private boolean hasFilters(Element r, Set<Integer> filters) {
    Set<Integer> own = ids(r, "filters");
    if (!r.getAttribute("owner").isEmpty())
      own.add(BLOGGER_FILTER);
    return own.containsAll(filters);
  }

  private String recipes(List<Element> found) {
    if (found.isEmpty())
      return "<recipes>" + tag("Zero_result", data.getAttribute("zero_result")) + "</recipes>";
    StringBuilder b = new StringBuilder("<recipes>");
    for (Element r : found)
      b.append(recipe(r));
    for (Element banner : elements("banner"))
      b.append("<ad><pic_name url=\"").append(esc(banner.getAttribute("url"))).append("\">")
          .append(esc(banner.getAttribute("file"))).append("</pic_name></ad>");
    return b.append("</recipes>").toString();
  }

  private String recipe(Element r) {
    StringBuilder b = new StringBuilder("<recipe>");
    b.append(tag("id", r.getAttribute("id"))).append(tag("create_time", r.getAttribute("time")))
        .append(tag("hard_value", r.getAttribute("hard"))).append(tag("rate", r.getAttribute("rate")))
        .append(tag("name", r.getAttribute("name")))
        .append(tag("intro", r.getElementsByTagName("intro").item(0).getTextContent()))
        .append(tag("makesteps", r.getElementsByTagName("makesteps").item(0).getTextContent()))
        .append(tag("owner", r.getAttribute("owner"))).append(tag("pic_name", r.getAttribute("pic")))
        .append(tag("link_name", r.getAttribute("link_name"))).append(tag("link_url", r.getAttribute("link_url")));
    if (!r.getAttribute("ad_image").isEmpty()) {
      String url = esc(r.getAttribute("ad_url"));
      b.append("<ad url=\"").append(url).append("\"><ad url=\"").append(url).append("\">")
          .append(esc(r.getAttribute("ad_image"))).append("</ad></ad>");
    }
    NodeList amounts = r.getElementsByTagName("amount");
    for (int i = 0; i < amounts.getLength(); i++) {
      Element a = (Element) amounts.item(i);
      b.append("<amounts><amount id=\"").append(esc(a.getAttribute("id"))).append("\">").append(esc(a.getTextContent()))
          .append("</amount>").append(tag("type", a.getAttribute("type"))).append(tag("size", a.getAttribute("size")))
          .append("</amounts>");
    }
    for (int wine : ids(r, "wines"))
      b.append("<wine id=\"").append(wine).append("\"/>");
    return b.append("</recipe>").toString();
  }

  private Element recipe(String id) {
    for (Element r : elements("recipe"))
      if (r.getAttribute("id").equals(id))
        return r;
    return null;
  }

  private List<Element> elements(String name) {
    List<Element> list = new ArrayList<>();
    NodeList nodes = data.getElementsByTagName(name);
    for (int i = 0; i < nodes.getLength(); i++)
      if (nodes.item(i).getParentNode() == data)
        list.add((Element) nodes.item(i));
    return list;
  }

  private static Set<Integer> ids(Element r, String attribute) {
    Set<Integer> ids = new LinkedHashSet<>();
    for (String id : r.getAttribute(attribute).trim().split("\\s+"))
      if (!id.isEmpty())
        ids.add(Integer.parseInt(id));
    return ids;
  }

  /** An element with text, or nothing for an empty value, so the app keeps its default. */
  private static String tag(String name, String value) {
    return value.isEmpty() ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String text(Map<String, byte[]> form, String name) {
    return new String(form.getOrDefault(name, new byte[0]), StandardCharsets.UTF_8).trim();
  }

  /** The parts of a multipart/form-data body by name. */
  private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
    Map<String, byte[]> parts = new HashMap<>();
    byte[] body = ex.getRequestBody().readAllBytes();
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
    if (!m.find())
      return parts;
    // Latin-1 maps each byte to one char, so offsets in the string are offsets in the body.
    String all = new String(body, StandardCharsets.ISO_8859_1);
    String delimiter = "--" + m.group(1);
    int start = all.indexOf(delimiter);
    while (start >= 0) {
      int headersStart = start + delimiter.length() + 2;
      int next = all.indexOf("\r\n" + delimiter, headersStart);
      if (all.startsWith("--", start + delimiter.length()) || next < 0)
        break;
      int headersEnd = all.indexOf("\r\n\r\n", headersStart);
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(all.substring(headersStart, headersEnd));
      if (name.find())
        parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
      start = next + 2;
    }
    return parts;
  }

  /** A plain placeholder PNG of the given size, its colour taken from the path. */
  private static byte[] png(String path, int[] size) throws IOException {
    BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.5f, 0.85f));
    g.fillRect(0, 0, size[0], size[1]);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
