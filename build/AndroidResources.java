/*
 * Builds one resource apk and its R classes from the app's res folders, the unpacked AARs and a
 * manifest, driven only by --key value arguments gathered into the static option maps. main may
 * first merge a host app's manifest with the library's and, with --pin-from, runs build once more
 * beforehand in pinIds to learn which resource numbers to fix. build then copies and rewrites the
 * library res folders, stubs framework resources that the given framework-res.apk lacks, runs aapt
 * and finally compiles the generated R sources. When public.xml pins attr away from type 0x01,
 * TypeSwap renumbers the compiled apk and the R sources back after aapt.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Compiles an app's res/ plus the res/ of its unpacked AARs into one resource apk with Debian's aapt (v1),
 * and writes R.java for the app's extra R packages and for every library package.
 *
 * Run with the JDK's single-file launcher:  java build/AndroidResources.java --key value ...
 *
 * aapt v1 predates some things that AARs built by aapt2 contain; their res/ is copied and rewritten:
 *  - values: {@code <macro>} definitions are dropped and every {@code @macro/x} is replaced by its value;
 *    {@code <id name="x"/>} becomes {@code <item type="id" name="x"/>};
 *    in a declare-styleable, {@code android:} attrs lose their format (aapt v1 calls that a redefinition)
 *    and repeated attrs are dropped.
 *  - framework resources newer than the framework-res.apk given to -I (API 29 on Debian), e.g. android:attr/lStar
 *    (API 31), are declared in a small stub package "android" (package id 0x01, built with aapt -x) whose
 *    public ids are read from android.R in the android-all jar; aapt gets both with -I, so the compiled
 *    references carry the real framework ids.
 */
public class AndroidResources {

  /**
   * The last value given for each key; pinIds overwrites some entries for its first pass and
   * restores them afterwards.
   */
  static final Map<String, String> opt = new HashMap<>();
  /**
   * Every value of each key, in argument order; build reads the "res" list from here, and pinIds
   * inserts its pins folder at index 0.
   */
  static final Map<String, List<String>> multi = new HashMap<>();

  /**
   * Reads a required option and throws if the key was never passed.
   */
  static String opt(String k) {
    String v = opt.get(k);
    if (v == null) throw new IllegalArgumentException("missing --" + k);
    return v;
  }

  static String opt(String k, String def) { return opt.getOrDefault(k, def); }

  public static void main(String[] args) throws Exception {
    // Arguments are read in key/value pairs, so a trailing key with no value throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < args.length; i += 2) {
      // Only one leading "--" is removed; a key given without dashes is stored as it is.
      String k = args[i].replaceFirst("^--", "");
      opt.put(k, args[i + 1]);
      multi.computeIfAbsent(k, x -> new ArrayList<>()).add(args[i + 1]);
    }
    String appManifest = opt("app-manifest", null);
    // a second host app (the Capacitor app): its manifest merged with the library's the same way, for its tests
    String secondApp = opt("second-app-manifest", null);
    // Runs before the manifest option is replaced on the next line, so both merges use the
    // library's own manifest.
    if (secondApp != null) mergeManifests(Paths.get(secondApp), Paths.get(opt("manifest")), Paths.get(opt("second-merged-manifest")));
    // From here on "manifest" names the merged file, so build packages the merged manifest and not
    // the library's.
    if (appManifest != null) opt.put("manifest", mergeManifests(Paths.get(appManifest), Paths.get(opt("manifest")), Paths.get(opt("merged-manifest"))).toString());
    String pinFrom = opt("pin-from", null);
    // The list may use commas or colons as separators.
    if (pinFrom != null) pinIds(pinFrom.split("[,:]"));
    build();
  }

  /**
   * Pass 1 compiles the resources without pins; every resource it holds whose name a hand-written R class
   * (--pin-from R.java,...) also names is then pinned to that class's number in a generated public.xml,
   * which pass 2 (the real build) gets as its first res folder.
   */
  static void pinIds(String[] javaFiles) throws Exception {
    Map<String, Integer> wanted = new HashMap<>();
    // Lines are matched one by one: a class line sets the current type, and later int fields are
    // keyed under it; fields that appear before any class line are ignored.
    Pattern cls = Pattern.compile("static final class (\\w+)"), field = Pattern.compile("static final int (\\w+) = (-?\\d+);");
    for (String jf : javaFiles) {
      String type = null;
      for (String line : Files.readAllLines(Paths.get(jf))) {
        Matcher c = cls.matcher(line), f = field.matcher(line);
        if (c.find()) type = c.group(1);
        else if (f.find() && type != null && !type.equals("styleable")) {
          // Keys look like "string/app_name"; listing the same number twice is accepted, while two
          // different numbers throw.
          Integer old = wanted.put(type + "/" + f.group(1), Integer.valueOf(f.group(2)));
          if (old != null && !old.equals(Integer.valueOf(f.group(2)))) throw new IllegalStateException(type + "/" + f.group(1) + " has two numbers in " + String.join(", ", javaFiles));
        }
      }
    }
    // A snapshot of the options, because pass 1 redirects work, apk and gen to a separate tree.
    Map<String, String> saved = new HashMap<>(opt);
    Path work1 = Paths.get(opt("work") + "-pass1");
    opt.put("work", work1.resolve("work").toString());
    opt.put("apk", work1.resolve("pass1.apk").toString());
    opt.put("gen", work1.resolve("gen").toString());
    // Without classes, pass 1 skips compiling its R sources.
    opt.remove("classes");
    // Pass 1 sees the same res folders as the real build, because the pins folder is added only
    // after it.
    build();
    StringBuilder pub = new StringBuilder("<resources>\n");
    // Only lines for the app package 0x7f are kept; group 1 is the type and group 2 the name as
    // aapt prints it.
    Pattern spec = Pattern.compile("spec resource 0x7f[0-9a-f]+ [\\w.]+:(\\w+)/(\\S+):");
    int pinned = 0;
    for (String line : run(List.of(opt("aapt", "aapt"), "dump", "resources", opt("apk")), false)) {
      Matcher m = spec.matcher(line);
      if (!m.find()) continue;
      // R field names use underscores where resource names use dots, so style Theme.App is looked
      // up as style/Theme_App.
      Integer id = wanted.get(m.group(1) + "/" + m.group(2).replace('.', '_'));
      if (id == null) continue;
      // For example 2131034113 from R.java is written as id="0x7f050001".
      pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", m.group(1), m.group(2), id));
      if (m.group(1).equals("id")) pub.append(String.format("  <item type=\"id\" name=\"%s\"/>%n", m.group(2))); // ids made by @+id count as defined
      pinned++;
    }
    // Restores the caller's options, discarding pass 1's work, apk and gen.
    opt.clear();
    opt.putAll(saved);
    Path pins = work1.resolve("pins");
    Files.createDirectories(pins.resolve("values"));
    Files.writeString(pins.resolve("values/public.xml"), pub.append("</resources>\n"));
    // Index 0 makes the pins the first -S folder; a --res option must have been given, or the list
    // is absent.
    multi.get("res").add(0, pins.toString());
    // Names in the hand-written classes that pass 1 did not produce are counted in wanted but not
    // pinned.
    System.out.println("[android-resources] pinned " + pinned + " of " + wanted.size() + " hand-written ids (the rest is not defined in res/ yet)");
  }

  /** The host app's manifest with the library's permissions and application components added, as an app build merges them. */
  static Path mergeManifests(Path app, Path lib, Path out) throws IOException {
    // Merging is textual with regular expressions; neither file is parsed as XML.
    String a = Files.readString(app), l = Files.readString(lib);
    // Everything between the library's manifest tag and its first <application, such as its
    // uses-permission elements.
    Matcher perms = Pattern.compile("(?s)<manifest[^>]*>(.*?)<application").matcher(l);
    // The library's application body; a self-closing <application/> leaves group 1 null, which
    // gives an empty string below.
    Matcher comps = Pattern.compile("(?s)<application[^>]*?(?:/>|>(.*?)</application>)").matcher(l);
    String p = perms.find() ? perms.group(1) : "", c = comps.find() && comps.group(1) != null ? comps.group(1) : "";
    // lastIndexOf finds the app's final closing tag, so everything inside the application element
    // keeps its place.
    int appStart = a.indexOf("<application"), appEnd = a.lastIndexOf("</application>");
    if (appStart < 0 || appEnd < 0) throw new IllegalStateException(app + ": no <application>...</application>");
    // Library permissions go just before the app's <application, without the library's uses-sdk,
    // and library components just before </application>; duplicates are not removed.
    String merged = a.substring(0, appStart) + p.replaceFirst("(?s)<uses-sdk[^>]*/>", "").trim() + "\n  " + a.substring(appStart, appEnd)
        + c.trim() + "\n  " + a.substring(appEnd);
    Files.createDirectories(out.toAbsolutePath().getParent());
    Files.writeString(out, merged);
    return out;
  }

  static void build() throws Exception {
    String aapt = opt("aapt", "aapt");
    // Without --framework a fixed system path is used, and the check below fails with an install
    // hint if it is missing.
    Path framework = Paths.get(opt("framework", "/usr/share/android-framework-res/framework-res.apk"));
    Path androidJar = Paths.get(opt("android-jar"));
    Path aars = Paths.get(opt("aars"));
    Path order = Paths.get(opt("aar-order"));
    Path manifest = Paths.get(opt("manifest"));
    Path work = Paths.get(opt("work"));
    Path apk = Paths.get(opt("apk"));
    Path gen = Paths.get(opt("gen"));
    // Entries that are not directories are dropped silently.
    List<Path> appRes = multi.getOrDefault("res", List.of()).stream().map(Paths::get).filter(Files::isDirectory).collect(Collectors.toList());

    if (!Files.isRegularFile(framework)) throw new FileNotFoundException(framework + " (apt-get install android-framework-res)");
    // The work tree is recreated on every call, so nothing from an earlier run is reused.
    deleteTree(work);
    Files.createDirectories(work);
    // aapt v1 against the API 29 framework resources knows no later foregroundServiceType flag (microphone is API
    // 30) and takes no number for one: it packages a copy without that attribute (Robolectric reads the manifest).
    String manifestText = Files.readString(manifest);
    // Only a copy inside work is edited; the manifest passed in stays unchanged.
    if (manifestText.contains("android:foregroundServiceType=")) {
      manifest = Files.writeString(Files.createDirectories(work.resolve("manifest")).resolve("AndroidManifest.xml"),
          manifestText.replaceAll("\\s+android:foregroundServiceType=\"[^\"]*\"", ""));
    }

    // 0. aapt v1 insists that attr is type 0x01 of the package ("First type is not attr!"). If public.xml pins
    //    attr elsewhere (aapt2 numbers types alphabetically: anim=0x01, attr=0x04, ...), aapt is run with the two
    //    type ids swapped in public.xml, and the apk and R.java are swapped back afterwards.
    int attrType = 0;
    Map<String, Integer> pinnedTypes = new TreeMap<>();
    // Group 2 is the type byte of a 0x7fTTEEEE id, so type="attr" id="0x7f040000" records attr at
    // 0x04.
    Pattern publicDecl = Pattern.compile("<public\\s+[^>]*?type=\"(\\w+)\"[^>]*?id=\"0x7f([0-9a-fA-F]{2})[0-9a-fA-F]{4}\"");
    for (Path r : appRes) for (Path f : xmlFiles(r)) {
      // Only files under values* folders are searched for public declarations.
      if (!f.getParent().getFileName().toString().startsWith("values")) continue;
      Matcher m = publicDecl.matcher(Files.readString(f));
      while (m.find()) {
        int t = Integer.parseInt(m.group(2), 16);
        Integer old = pinnedTypes.put(m.group(1), t);
        // One type pinned at two different type ids cannot be mapped to a single swap, so it
        // throws.
        if (old != null && old != t) throw new IllegalStateException("public.xml pins type " + m.group(1) + " at 0x" + Integer.toHexString(old) + " and 0x" + Integer.toHexString(t));
      }
    }
    // If attr is pinned at 0x04, the swap is 0x01 and 0x04; if attr is unpinned or already at
    // 0x01, swapB is 1 and no swap happens.
    if (pinnedTypes.containsKey("attr")) attrType = pinnedTypes.get("attr");
    else if (pinnedTypes.containsValue(1)) throw new IllegalStateException("public.xml pins a type at 0x01: pin attr too");
    final int swapA = 1, swapB = attrType > 1 ? attrType : 1;
    if (swapB != swapA) {
      System.out.printf("[android-resources] attr is pinned at type 0x%02x: aapt runs with types 0x%02x and 0x%02x swapped%n", swapB, swapA, swapB);
      List<Path> copies = new ArrayList<>();
      int k = 0;
      for (Path r : appRes) {
        // Copies go into work so that the swapped ids never reach the original res folders.
        Path c = work.resolve("app-res-" + (k++));
        copyTree(r, c);
        for (Path f : xmlFiles(c)) {
          if (!f.getParent().getFileName().toString().startsWith("values")) continue;
          String text = Files.readString(f);
          if (!text.contains("<public")) continue;
          // With attr at 0x04, "0x7f040000" becomes "0x7f010000" and an anim pin at "0x7f010002"
          // becomes "0x7f040002"; other types keep their bytes.
          Matcher m = Pattern.compile("(id=\"0x7f)([0-9a-fA-F]{2})").matcher(text);
          StringBuilder sb = new StringBuilder();
          while (m.find()) {
            int t = Integer.parseInt(m.group(2), 16);
            int s = t == swapA ? swapB : t == swapB ? swapA : t;
            m.appendReplacement(sb, m.group(1) + String.format("%02x", s));
          }
          m.appendTail(sb);
          Files.writeString(f, sb.toString());
        }
        copies.add(c);
      }
      // From here on, every later step and the aapt command use the swapped copies.
      appRes = copies;
    }

    // 1. the AARs in dependency order (dependents first: aapt's first -S wins)
    List<Path> libs = new ArrayList<>();
    for (String line : Files.readAllLines(order)) {
      // A line such as "group:artifact:aar:..." selects the folder aars/group.artifact, and a
      // missing folder throws.
      Matcher m = Pattern.compile("^\\s*([\\w.\\-]+):([\\w.\\-]+):aar:").matcher(line);
      if (m.find()) {
        Path d = aars.resolve(m.group(1) + "." + m.group(2));
        if (!Files.isDirectory(d)) throw new FileNotFoundException(d.toString());
        libs.add(d);
      }
    }
    // Folders that the order file does not list follow the listed ones in name order.
    try (Stream<Path> s = Files.list(aars)) {
      for (Path d : s.sorted().collect(Collectors.toList())) if (Files.isDirectory(d) && !libs.contains(d)) libs.add(d);
    }

    // 2. macros of all libraries
    Map<String, String> macros = new HashMap<>();
    // Requires name to be the first attribute of <macro>; a library later in the list overrides an
    // earlier definition of the same name.
    Pattern macroDef = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    for (Path lib : libs) {
      for (Path f : xmlFiles(lib.resolve("res"))) {
        if (!f.getParent().getFileName().toString().startsWith("values")) continue;
        Matcher m = macroDef.matcher(Files.readString(f));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }

    // 3. rewritten copies of the library res/ folders, and the library R packages
    List<Path> libRes = new ArrayList<>();
    // Insertion order is kept and repeats are ignored, so each R package is generated once.
    LinkedHashSet<String> packages = new LinkedHashSet<>();
    Set<String> androidRefs = new TreeSet<>();
    int n = 0;
    for (Path lib : libs) {
      Path res = lib.resolve("res");
      Path rtxt = lib.resolve("R.txt");
      // A res folder counts only if it holds at least one regular file.
      boolean hasRes = Files.isDirectory(res) && !xmlFilesAndOthers(res).isEmpty();
      // A library gets an R package only if its R.txt is non-empty; the package name is read from
      // its AndroidManifest.xml.
      if (Files.isRegularFile(rtxt) && Files.size(rtxt) > 0) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
        if (m.find()) packages.add(m.group(1));
      }
      if (!hasRes) continue;
      // The two-digit prefix keeps the -S order visible in the folder names, for example
      // "00-group.artifact".
      Path out = work.resolve("lib-res").resolve(String.format("%02d-%s", n++, lib.getFileName()));
      copyTree(res, out);
      for (Path f : xmlFiles(out)) {
        String text = Files.readString(f);
        boolean isValues = f.getParent().getFileName().toString().startsWith("values");
        String orig = text;
        // Macros are expanded before rewriteValues runs, so the values it sees are literal.
        if (text.contains("@macro/")) text = expandMacros(text, macros);
        if (isValues) text = rewriteValues(text, f);
        else text = text.replace("=\"@id/", "=\"@+id/"); // aapt v1 rejects forward references to ids
        // Files are written back only when something changed.
        if (!text.equals(orig)) Files.writeString(f, text);
        // References are collected from the rewritten text, so references that came from macros
        // are included.
        collectAndroidRefs(text, isValues, androidRefs);
      }
      libRes.add(out);
    }
    // The app's res folders (the swapped copies, if any) and the manifest that will be packaged
    // are scanned as well.
    for (Path r : appRes) for (Path f : xmlFiles(r)) collectAndroidRefs(Files.readString(f), f.getParent().getFileName().toString().startsWith("values"), androidRefs);
    collectAndroidRefs(Files.readString(manifest), false, androidRefs);

    // 4. framework resources that framework-res.apk lacks: a stub "android" package with their real ids
    Set<String> known = new HashSet<>();
    // Collects every "type/name" that the given framework-res.apk already defines.
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\S+):");
    for (String line : run(List.of(aapt, "dump", "resources", framework.toString()), false)) {
      Matcher m = spec.matcher(line);
      if (m.find()) known.add(m.group(1) + "/" + m.group(2));
    }
    Map<String, Integer> missing = new TreeMap<>();
    List<String> unknown = new ArrayList<>();
    // A null parent keeps the class path of the running JVM out, so android.R is loaded from the
    // given jar.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {androidJar.toUri().toURL()}, null)) {
      for (String ref : androidRefs) {
        if (known.contains(ref)) continue;
        String type = ref.substring(0, ref.indexOf('/'));
        String name = ref.substring(ref.indexOf('/') + 1);
        Integer id = null;
        try {
          // The false argument loads R$type without initializing it; resource names with dots map
          // to underscore field names.
          Field f = Class.forName("android.R$" + type, false, cl).getField(name.replace('.', '_'));
          // Only static int fields are accepted, and their value is read with a null instance.
          if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) id = f.getInt(null);
        } catch (ClassNotFoundException | NoSuchFieldException e) {
          // not public in this SDK either
        }
        // Refs without a public field go to unknown, and aapt reports them itself if they matter.
        if (id != null) missing.put(ref, id);
        else unknown.add(ref);
      }
    }
    List<String> includes = new ArrayList<>(List.of("-I", framework.toString()));
    if (!missing.isEmpty()) {
      Path stub = work.resolve("android-stub");
      Files.createDirectories(stub.resolve("res/values"));
      Files.writeString(stub.resolve("AndroidManifest.xml"),
          "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
      StringBuilder values = new StringBuilder("<resources>\n");
      StringBuilder pub = new StringBuilder("<resources>\n");
      for (Map.Entry<String, Integer> e : missing.entrySet()) {
        String type = e.getKey().substring(0, e.getKey().indexOf('/'));
        String name = e.getKey().substring(e.getKey().indexOf('/') + 1);
        // Each missing resource gets a placeholder of its own type, only so aapt accepts the
        // declaration; public.xml below supplies its number.
        switch (type) {
          case "attr": values.append("  <attr name=\"").append(name)
              .append("\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n"); break;
          case "color": values.append("  <color name=\"").append(name).append("\">#ff000000</color>\n"); break;
          case "dimen": values.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
          case "style": values.append("  <style name=\"").append(name).append("\"/>\n"); break;
          case "string": values.append("  <string name=\"").append(name).append("\"></string>\n"); break;
          case "integer": values.append("  <integer name=\"").append(name).append("\">0</integer>\n"); break;
          case "bool": values.append("  <bool name=\"").append(name).append("\">false</bool>\n"); break;
          default: values.append("  <item type=\"").append(type).append("\" name=\"").append(name).append("\">@null</item>\n");
        }
        // Each stub entry is pinned to the number read from android.R, so references compile to
        // that framework id.
        pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, e.getValue()));
      }
      Files.writeString(stub.resolve("res/values/values.xml"), values.append("</resources>\n"));
      Files.writeString(stub.resolve("res/values/public.xml"), pub.append("</resources>\n"));
      Path stubApk = work.resolve("android-stub.apk");
      run(List.of(aapt, "package", "-f", "-x", "-M", stub.resolve("AndroidManifest.xml").toString(),
          "-S", stub.resolve("res").toString(), "-F", stubApk.toString()), true);
      // first: aapt v1 checks entry indices against the first package of a package id only
      includes.addAll(0, List.of("-I", stubApk.toString()));
      System.out.println("[android-resources] stub for " + missing.size() + " framework resources newer than framework-res.apk");
    }
    if (!unknown.isEmpty()) System.out.println("[android-resources] not public in android.R (left to aapt): " + unknown);

    // 5. the resource apk and the R classes
    for (String extra : opt("extra-packages", "").split("[,:]")) if (!extra.isBlank()) packages.add(extra.trim());
    String custom = opt("custom-package", null);
    // The custom package gets its R via --custom-package, so it is taken out of the extra packages
    // to avoid generating it twice.
    if (custom != null) packages.remove(custom);
    Files.createDirectories(gen);
    Files.createDirectories(apk.toAbsolutePath().getParent());
    // -m creates package folders under the -J directory, and --auto-add-overlay lets later -S
    // folders add resources that earlier ones lack.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", manifest.toString()));
    // App folders, with any pins folder first, come before library folders, so app definitions
    // win.
    for (Path r : appRes) cmd.addAll(List.of("-S", r.toString()));
    for (Path r : libRes) cmd.addAll(List.of("-S", r.toString()));
    cmd.addAll(includes);
    cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
    if (custom != null) cmd.addAll(List.of("--custom-package", custom));
    // aapt takes the extra packages as a single colon-separated list.
    if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
    run(cmd, true);
    if (swapB != swapA) {
      // Swaps type ids back so that the apk carries the numbers public.xml asked for.
      TypeSwap swap = new TypeSwap(0x7f, swapA, swapB);
      swap.rewriteApk(apk);
      try (Stream<Path> s = Files.walk(gen)) {
        for (Path f : s.filter(x -> x.toString().endsWith(".java")).collect(Collectors.toList())) {
          String text = Files.readString(f);
          // Every 0x7fTTEEEE literal in the generated sources is rewritten, for example 0x7f010000
          // for attr back to 0x7f040000.
          Matcher m = Pattern.compile("0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})").matcher(text);
          StringBuilder sb = new StringBuilder();
          while (m.find()) {
            // map also counts each swapped id into swap.count, which is printed below.
            int id = swap.map(0x7f000000 | (Integer.parseInt(m.group(1), 16) << 16) | Integer.parseInt(m.group(2), 16));
            m.appendReplacement(sb, String.format("0x%08x", id));
          }
          m.appendTail(sb);
          Files.writeString(f, sb.toString());
        }
      }
      System.out.printf("[android-resources] swapped types 0x%02x and 0x%02x back in %s and R.java (%d references)%n", swapA, swapB, apk, swap.count);
    }
    String classes = opt("classes", null);
    if (classes != null) { // compile the generated R classes right away: kotlinc then need not parse megabytes of R.java
      // -implicit:none writes class files only for the R sources listed, and --release 17 fixes
      // the target platform.
      List<String> jargs = new ArrayList<>(List.of("-d", classes, "--release", "17", "-encoding", "UTF-8", "-nowarn", "-implicit:none"));
      try (Stream<Path> s = Files.walk(gen)) {
        s.filter(x -> x.toString().endsWith(".java")).map(Path::toString).sorted().forEach(jargs::add);
      }
      // Null streams make javac use System.in, System.out and System.err.
      int rc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, jargs.toArray(new String[0]));
      if (rc != 0) throw new IllegalStateException("javac of the R classes failed");
    }
    System.out.println("[android-resources] " + apk + " from " + appRes.size() + " app and " + libRes.size()
        + " library res folders; R classes for " + (custom != null ? custom + " and " : "") + packages.size() + " extra packages");
  }

  // ---------------------------------------------------------------------------------------------

  static String expandMacros(String text, Map<String, String> macros) {
    // Up to ten rounds expand macros whose values contain more macros; anything still unexpanded
    // after that stays in the text.
    Pattern ref = Pattern.compile("@macro/([\\w.]+)");
    for (int round = 0; round < 10 && text.contains("@macro/"); round++) {
      Matcher m = ref.matcher(text);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String v = macros.get(m.group(1));
        // An unknown macro name fails the build.
        if (v == null) throw new IllegalStateException("undefined macro " + m.group(1));
        // quoteReplacement keeps any $ or \ in a macro value literal.
        m.appendReplacement(sb, Matcher.quoteReplacement(v));
      }
      m.appendTail(sb);
      text = sb.toString();
    }
    return text;
  }

  /** aapt2-only forms in values files, rewritten for aapt v1. */
  static String rewriteValues(String text, Path f) throws Exception {
    // Files without any of these forms are returned untouched without being parsed.
    if (!text.contains("<macro") && !text.contains("<id ") && !text.contains("declare-styleable") && !text.contains("%</dimen>")) return text;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness lets the parser accept prefixed names such as android: attributes.
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    Element root = doc.getDocumentElement();
    boolean changed = false;
    // The next sibling is read before the node is removed or replaced, because afterwards c no
    // longer links into the list.
    for (Node c = root.getFirstChild(); c != null; ) {
      Node next = c.getNextSibling();
      if (c instanceof Element) {
        Element e = (Element) c;
        switch (e.getTagName()) {
          case "macro":
            root.removeChild(e);
            changed = true;
            break;
          case "dimen":
            if (e.getTextContent().trim().endsWith("%")) { // aapt2 takes a fraction as a dimen, aapt v1 wants it said
              Element item = doc.createElement("item");
              item.setAttribute("name", e.getAttribute("name"));
              item.setAttribute("type", "dimen");
              item.setAttribute("format", "fraction");
              item.setTextContent(e.getTextContent().trim());
              root.replaceChild(item, e);
              changed = true;
            }
            break;
          case "id": {
            Element item = doc.createElement("item");
            item.setAttribute("type", "id");
            item.setAttribute("name", e.getAttribute("name"));
            while (e.getFirstChild() != null) item.appendChild(e.getFirstChild());
            root.replaceChild(item, e);
            changed = true;
            break;
          }
          case "declare-styleable": {
            Set<String> seen = new HashSet<>();
            for (Node a = e.getFirstChild(); a != null; ) {
              Node an = a.getNextSibling();
              if (a instanceof Element && ((Element) a).getTagName().equals("attr")) {
                Element attr = (Element) a;
                String name = attr.getAttribute("name");
                // The first attr of a given name is kept and later repeats within the same
                // styleable are removed.
                if (!seen.add(name)) {
                  e.removeChild(attr);
                  changed = true;
                } else if (name.startsWith("android:") && (attr.hasAttribute("format") || attr.hasChildNodes())) {
                  attr.removeAttribute("format");
                  while (attr.getFirstChild() != null) attr.removeChild(attr.getFirstChild());
                  changed = true;
                }
              }
              a = an;
            }
            break;
          }
          default:
        }
      }
      c = next;
    }
    // If no element needed rewriting, the original text is returned and the serializer is not
    // used.
    if (!changed) return text;
    // The identity transformer writes the whole tree back, so the original formatting may not be
    // kept.
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(doc), new StreamResult(w));
    return w.toString();
  }

  /**
   * Matches an attribute written in XML, such as android:layout_width=, and records
   * attr/layout_width.
   */
  static final Pattern ANDROID_ATTR_USE = Pattern.compile("\\sandroid:([A-Za-z_][\\w]*)\\s*=");
  static final Pattern ANDROID_REF = Pattern.compile("[@?]android:(?:(\\w+)/)?([\\w.]+)");
  /**
   * In values files, matches <attr name="android:x"> inside styleables and <item name="android:x">
   * inside styles.
   */
  static final Pattern ANDROID_ATTR_NAME = Pattern.compile("<(?:attr|item)\\s+[^>]*name=\"android:([\\w]+)\"");
  /**
   * For example parent="android:Theme.Material" records style/Theme.Material.
   */
  static final Pattern ANDROID_PARENT = Pattern.compile("parent=\"(?:@style/|@android:style/)?android:(?:style/)?([\\w.]+)\"");

  /**
   * Adds "type/name" keys to out; the values flag turns on the two patterns that only make sense
   * in values files.
   */
  static void collectAndroidRefs(String text, boolean values, Set<String> out) {
    Matcher m = ANDROID_ATTR_USE.matcher(text);
    while (m.find()) out.add("attr/" + m.group(1));
    m = ANDROID_REF.matcher(text);
    while (m.find()) out.add((m.group(1) == null ? "attr" : m.group(1)) + "/" + m.group(2));
    if (values) {
      m = ANDROID_ATTR_NAME.matcher(text);
      while (m.find()) out.add("attr/" + m.group(1));
      m = ANDROID_PARENT.matcher(text);
      while (m.find()) out.add("style/" + m.group(1));
    }
  }

  /**
   * A missing directory yields an empty list, and the sorting keeps the file order the same from
   * run to run.
   */
  static List<Path> xmlFiles(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(p -> p.toString().endsWith(".xml") && Files.isRegularFile(p)).sorted().collect(Collectors.toList());
    }
  }

  /**
   * Unlike xmlFiles this throws for a missing directory; build calls it only after checking that
   * one exists.
   */
  static List<Path> xmlFilesAndOthers(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(Files::isRegularFile).collect(Collectors.toList());
    }
  }

  /**
   * Files.walk lists each directory before its contents, so target folders exist before files are
   * copied into them.
   */
  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : s.collect(Collectors.toList())) {
        // Resolving the relative path as a string lets source and target lie on different file
        // systems.
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Reverse order deletes the children before their directories.
   */
  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }

  /**
   * stderr is merged into stdout, and all output is read before waitFor so the process cannot
   * block on a full pipe.
   */
  static List<String> run(List<String> cmd, boolean echo) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    List<String> lines = new ArrayList<>();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String l; (l = r.readLine()) != null; ) {
        lines.add(l);
        if (echo) System.out.println(l);
      }
    }
    int rc = p.waitFor();
    if (rc != 0) {
      // Output that was kept quiet is printed when the command fails, before the exception.
      if (!echo) lines.forEach(System.out::println);
      throw new IllegalStateException("exit " + rc + ": " + String.join(" ", cmd));
    }
    return lines;
  }

  /**
   * Swaps two type ids of one package in a compiled resource table (resources.arsc) and in binary XML files:
   * the ids of the type spec and type chunks, the type names in the type string pool, and every resource id
   * that points into either type (references, attribute references, bag keys and parents, XML resource maps).
   * Resource ids keep their entry index, so sorted orders (style keys, XML attributes, styleables) are kept.
   */
  static final class TypeSwap {
    /**
     * pkg is the package byte (0x7f here) and a, b are the two type ids; count totals every
     * swapped type byte and resource id.
     */
    final int pkg, a, b;
    int count;

    TypeSwap(int pkg, int a, int b) { this.pkg = pkg; this.a = a; this.b = b; }

    /**
     * With a=1 and b=4, 0x7f010005 becomes 0x7f040005; ids of other packages such as 0x01xxxxxx
     * are returned unchanged.
     */
    int map(int id) {
      if ((id >>> 24) != pkg) return id;
      int t = (id >>> 16) & 0xff;
      int s = t == a ? b : t == b ? a : t;
      if (s != t) count++;
      return (id & 0xff00ffff) | (s << 16);
    }

    /**
     * Entries are patched in place in their byte arrays, so no length changes, and the result
     * replaces the apk only after it has been fully written.
     */
    void rewriteApk(Path apk) throws IOException {
      Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
      try (java.util.zip.ZipFile in = new java.util.zip.ZipFile(apk.toFile());
           java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(tmp))) {
        for (java.util.zip.ZipEntry e : Collections.list(in.entries())) {
          byte[] data = in.getInputStream(e).readAllBytes();
          java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
          if (e.getName().equals("resources.arsc")) table(buf);
          else if (data.length >= 8 && buf.getShort(0) == 0x0003 && e.getName().endsWith(".xml")) xml(buf);
          java.util.zip.ZipEntry o = new java.util.zip.ZipEntry(e.getName());
          // A STORED entry needs its size and CRC before putNextEntry; other entries are written
          // with the stream's default compression.
          if (e.getMethod() == java.util.zip.ZipEntry.STORED) {
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(data);
            o.setMethod(java.util.zip.ZipEntry.STORED);
            o.setSize(data.length);
            o.setCompressedSize(data.length);
            o.setCrc(crc.getValue());
          }
          out.putNextEntry(o);
          out.write(data);
          out.closeEntry();
        }
      }
      Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Res_value at off: size(2) res0(1) dataType(1) data(4). */
    void value(java.nio.ByteBuffer b, int off) {
      int type = b.get(off + 3) & 0xff;
      // Only reference, attribute, dynamic reference and dynamic attribute values hold resource
      // ids; strings, colours and numbers are left alone.
      if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(off + 4, map(b.getInt(off + 4)));
    }

    void table(java.nio.ByteBuffer b) {
      // Walks the table's top-level chunks by their sizes and rewrites each package chunk.
      int headerSize = b.getShort(2) & 0xffff, size = b.getInt(4);
      for (int off = headerSize; off < size; ) {
        int type = b.getShort(off) & 0xffff, csize = b.getInt(off + 4);
        if (type == 0x0200) tablePackage(b, off);
        off += csize;
      }
    }

    void tablePackage(java.nio.ByteBuffer b, int base) {
      int headerSize = b.getShort(base + 2) & 0xffff, size = b.getInt(base + 4);
      int id = b.getInt(base + 8);
      if (id != pkg) return;
      // The typeStrings offset follows the 4-byte id and the 256-byte package name.
      int typeStrings = base + b.getInt(base + 8 + 4 + 256);
      // type string pool: index i names type i+1; swap the two offsets
      int poolHeader = b.getShort(typeStrings + 2) & 0xffff;
      // The offset array comes right after the pool header, so for a=1 and b=4 the entries at
      // index 0 and 3 are exchanged.
      int ia = typeStrings + poolHeader + 4 * (a - 1), ib = typeStrings + poolHeader + 4 * (this.b - 1);
      int va = b.getInt(ia);
      b.putInt(ia, b.getInt(ib));
      b.putInt(ib, va);
      for (int off = base + headerSize; off < base + size; ) {
        int type = b.getShort(off) & 0xffff, csize = b.getInt(off + 4);
        if (type == 0x0202) { // type spec
          // The type id byte of a type spec chunk sits at offset 8.
          b.put(off + 8, (byte) swapType(b.get(off + 8) & 0xff));
        } else if (type == 0x0201) { // type
          int hs = b.getShort(off + 2) & 0xffff;
          int t = b.get(off + 8) & 0xff;
          int flags = b.get(off + 9) & 0xff;
          // The loop below reads a dense offset array with one slot per entry, which sparse chunks
          // do not have.
          if ((flags & 0x01) != 0) throw new IllegalStateException("sparse type chunks are not handled");
          b.put(off + 8, (byte) swapType(t));
          // The entry offsets follow the chunk header hs, and the entry data starts at
          // entriesStart from the chunk.
          int entryCount = b.getInt(off + 12), entriesStart = b.getInt(off + 16);
          for (int i = 0; i < entryCount; i++) {
            int eo = b.getInt(off + hs + 4 * i);
            // -1 marks an entry with no value in this configuration.
            if (eo == -1) continue;
            int e = off + entriesStart + eo;
            int esize = b.getShort(e) & 0xffff, eflags = b.getShort(e + 2) & 0xffff;
            // esize is the entry header size, so the map pairs begin at e + esize; both the map
            // keys and their values may point into a swapped type.
            if ((eflags & 0x0001) != 0) { // bag: parent(4) count(4) then maps name(4)+Res_value(8)
              b.putInt(e + 8, map(b.getInt(e + 8)));
              int n = b.getInt(e + 12);
              for (int j = 0; j < n; j++) {
                int m = e + esize + 12 * j;
                b.putInt(m, map(b.getInt(m)));
                value(b, m + 4);
              }
            } else {
              // A plain entry has a single value right after its header.
              value(b, e + esize);
            }
          }
        }
        off += csize;
      }
    }

    /**
     * Maps one type id byte and counts it when it changes.
     */
    int swapType(int t) {
      if (t == a) { count++; return b; }
      if (t == b) { count++; return a; }
      return t;
    }

    /**
     * Walks the chunks after the XML header, using the same size-driven loop as table.
     */
    void xml(java.nio.ByteBuffer b) {
      int headerSize = b.getShort(2) & 0xffff, size = b.getInt(4);
      for (int off = headerSize; off < size; ) {
        int type = b.getShort(off) & 0xffff, hs = b.getShort(off + 2) & 0xffff, csize = b.getInt(off + 4);
        if (type == 0x0180) { // resource map
          // The resource map holds one attribute id per string index, and each id is remapped.
          for (int p = off + hs; p < off + csize; p += 4) b.putInt(p, map(b.getInt(p)));
        } else if (type == 0x0102) { // start element: ext after the 16-byte node header
          int ext = off + hs;
          // These are the attributeStart, attributeSize and attributeCount fields of the element
          // extension.
          int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff, attrCount = b.getShort(ext + 12) & 0xffff;
          // In each attribute the typed value follows namespace, name and raw value, at byte 12.
          for (int i = 0; i < attrCount; i++) value(b, ext + attrStart + i * attrSize + 12);
        } else if (type == 0x0104) { // CDATA
          // The typed value follows the 4-byte data string reference.
          value(b, off + hs + 4);
        }
        off += csize;
      }
    }
  }
}
