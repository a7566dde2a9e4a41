// build/android.groovy -- run by gmavenplus-plugin in generate-sources (bindings: project, session, log).
//
//  1. copies ${app.sourceDir} minus build/excluded-sources.txt into target/generated-sources/app-src
//  2. unpacks every AAR dependency into target/aars/<g>/<a>-<v>/ and turns the Maven artifact into a
//     class-path entry pointing at its classes.jar (so kotlinc, javac and surefire see it, in its own scope)
//     (their res is first rewritten where aapt v1 cannot read aapt2-era syntax, see sanitizeRes)
//  3. runs Debian's aapt (API 29 framework-res.apk + a generated stub for newer framework names) over
//     src/main/res + the AARs' res -> target/android/resources.ap_ and R.txt; generates R for the app
//     package(s) and each library package (from the library's R.txt) and compiles them into target/classes
//  4. writes com/android/tools/test_config.properties into target/test-classes for Robolectric
//  5. adds stubs/main (stand-ins for outside code) to the main sources, stubs/server (the backend
//     stand-in) and start/ (the start command) to the test sources
// Settings come from pom properties: android.package, android.extraRPackages, android.minSdk,
// android.targetSdk, android.aapt, android.frameworkRes, app.sourceDir, stubs.mainDir, stubs.serverDir.
import java.nio.file.*
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def props = project.properties
def base = project.basedir
def target = new File(project.build.directory)
def t0 = System.currentTimeMillis()

// ---------------------------------------------------------------- 1. sources minus exclusions
def srcDir = new File(props['app.sourceDir'])
def appSrc = new File(target, 'generated-sources/app-src')
def exclFile = new File(base, 'build/excluded-sources.txt')
def globs = exclFile.exists() ? exclFile.readLines()*.trim().findAll { it && !it.startsWith('#') } : []
def matchers = globs.collect { FileSystems.default.getPathMatcher('glob:' + it) }
appSrc.deleteDir(); appSrc.mkdirs()
int copied = 0, skipped = 0
if (srcDir.exists()) {
    srcDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def rel = srcDir.toPath().relativize(f.toPath())
        if (matchers.any { it.matches(rel) }) { skipped++; return }
        def out = appSrc.toPath().resolve(rel)
        Files.createDirectories(out.parent)
        Files.copy(f.toPath(), out, StandardCopyOption.COPY_ATTRIBUTES)
        copied++
    }
}
// kotlinc and javac both compile the project's compile source roots: swap src/main/java for the copy
project.compileSourceRoots.removeIf { new File(it).canonicalPath == srcDir.canonicalPath }
if (!project.compileSourceRoots.contains(appSrc.path)) project.addCompileSourceRoot(appSrc.path)
log.info("app sources: ${copied} copied to ${appSrc}, ${skipped} excluded by ${exclFile.name}")
// 5. the stand-ins
[props['stubs.mainDir']].findAll { it && new File(it).isDirectory() }.each { if (!project.compileSourceRoots.contains(it)) project.addCompileSourceRoot(it) }
[props['stubs.serverDir'], new File(base, 'start').path].findAll { it && new File(it).isDirectory() }.each {
    if (!project.testCompileSourceRoots.contains(it)) project.addTestCompileSourceRoot(it)
}

// ---------------------------------------------------------------- 2. AARs
// aapt v1 (Debian, Android 10) does not read some aapt2-era resource syntax found in AARs: rewrite it once,
// in the unpacked copy, keeping every resource:
//   <macro name="m">v</macro> (material 1.9) -> dropped, and every @macro/m replaced by v
//   <id name="x"/>                          -> <item type="id" name="x"/>
//   <attr name="android:foo" format=".."/>  -> <attr name="android:foo"/> (framework attrs cannot be redefined)
//   <dimen name="d">30%</dimen>             -> <item name="d" type="dimen">30%</item>
//   "@id/x" outside values/                 -> "@+id/x" (aapt v1 wants an id declared before its first use)
def sanitizeRes = { File res ->
    if (!res.isDirectory()) return 0
    def xmls = []
    res.eachFileRecurse(groovy.io.FileType.FILES) { if (it.name.endsWith('.xml')) xmls << it }
    def macros = [:]
    xmls.findAll { it.parentFile.name.startsWith('values') }.each { f ->
        def txt = f.getText('UTF-8')
        if (txt.contains('<macro')) {
            def m = txt =~ /(?s)<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/
            m.each { all, name, value -> macros[name] = value.trim() }
            f.setText(txt.replaceAll(/(?s)\s*<macro\s+name="[^"]+"\s*>.*?<\/macro>/, ''), 'UTF-8')
        }
    }
    def resolve
    resolve = { String v, int depth = 0 -> v.startsWith('@macro/') && depth < 10 ? resolve(macros[v.substring(7)] ?: v, depth + 1) : v }
    int changed = 0
    xmls.each { f ->
        def txt = f.getText('UTF-8'), orig = txt
        if (macros && txt.contains('@macro/')) txt = txt.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, n -> resolve('@macro/' + n) }
        if (f.parentFile.name.startsWith('values')) {
            txt = txt.replaceAll(/<id(\s+name="[^"]+")\s*\/>/, '<item type="id"$1/>')
            txt = txt.replaceAll(/<dimen(\s+name="[^"]+")\s*>([^<]*%)<\/dimen>/, '<item type="dimen"$1>$2</item>')
            txt = txt.replaceAll(/<attr\s[^>]*name="android:[^"]+"[^>]*>/) { String tag -> tag.replaceAll(/\s+format="[^"]*"/, '') }
        } else {
            txt = txt.replace('"@id/', '"@+id/')
        }
        if (txt != orig) { f.setText(txt, 'UTF-8'); changed++ }
    }
    changed
}

def aarRoot = new File(target, 'aars')
def SANITIZER_VERSION = '1'   // bump when sanitizeRes changes: AARs are unpacked again
def unzip = { File zip, File dir ->
    def z = new ZipFile(zip)
    try {
        z.entries().each { e ->
            def out = new File(dir, e.name)
            if (!out.canonicalPath.startsWith(dir.canonicalPath)) return
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            z.getInputStream(e).withStream { i -> out.withOutputStream { o -> o << i } }
        }
    } finally { z.close() }
}
def jarHandler = new DefaultArtifactHandler('aar')
jarHandler.extension = 'aar'; jarHandler.language = 'java'; jarHandler.addedToClasspath = true

def libs = []           // [artifact, dir, package] for AARs whose res go into the app
def extraJars = []      // libs/*.jar inside AARs
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.text != a.file.path + ' ' + SANITIZER_VERSION || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs(); unzip(a.file, dir)
        int n = sanitizeRes(new File(dir, 'res'))
        if (n) log.info("  ${a.artifactId}: rewrote ${n} resource files for aapt v1")
        stamp.text = a.file.path + ' ' + SANITIZER_VERSION
    }
    def classes = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    a.file = classes
    def libsDir = new File(dir, 'libs')
    if (libsDir.isDirectory()) libsDir.eachFileMatch(~/.*\.jar/) { extraJars << [a, it] }
    def pkg = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(dir, 'AndroidManifest.xml')).documentElement.getAttribute('package')
    if (a.scope in ['compile', 'runtime']) libs << [a: a, dir: dir, pkg: pkg]
}
if (extraJars) {   // an AAR's libs/*.jar become extra artifacts in the AAR's scope
    def all = new LinkedHashSet(project.artifacts)
    extraJars.each { a, jar ->
        def x = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId + '__' + jar.name, a.version, a.scope, 'jar', null, jarHandler)
        x.file = jar; all << x
    }
    project.resolvedArtifacts = all
}
log.info("AARs: ${project.artifacts.count { it.type == 'aar' }} on the class path (${extraJars.size()} libs/*.jar), ${libs.size()} in the resources")
log.info("AAR step took ${System.currentTimeMillis() - t0} ms")

// ---------------------------------------------------------------- 3. aapt
def androidDir = new File(target, 'android'); androidDir.mkdirs()
def rDir = new File(target, 'generated-sources/r'); rDir.deleteDir(); rDir.mkdirs()
def aapt = props['android.aapt'] ?: 'aapt'
def frameworkRes = new File(props['android.frameworkRes'])
if (!frameworkRes.exists()) throw new RuntimeException("${frameworkRes} missing: apt-get install aapt android-framework-res")
def appPkg = props['android.package']
def resDirs = [new File(base, 'src/main/res')].findAll { it.isDirectory() } +
              libs.collect { new File(it.dir, 'res') }.findAll { it.isDirectory() && it.list().length > 0 }

def run = { List cmd, File log ->
    def p
    try { p = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).redirectOutput(log).start() }
    catch (IOException e) { throw new RuntimeException("cannot run ${cmd[0]} (apt-get install aapt android-framework-res): ${e.message}") }
    int rc = p.waitFor()
    [rc, log.text]
}

// 3a. names newer than the API 29 framework-res.apk (android:lStar, @android:color/system_*, ...):
//     a stub package 'android' with those names at their real ids, read from android-all's android.R
def frameworkNames = new File(androidDir, 'framework-names.txt')
if (!frameworkNames.exists() || frameworkNames.lastModified() < frameworkRes.lastModified()) {
    def (rc, out) = run([aapt, 'dump', 'resources', frameworkRes], new File(androidDir, 'framework-dump.txt'))
    frameworkNames.text = out.readLines().findResults { l -> def m = l =~ /spec resource 0x\w+ android:(\w+\/\S+?):/; m.find() ? m.group(1) : null }.join('\n')
}
def known = frameworkNames.readLines() as Set
def wanted = new TreeSet()
resDirs.each { res ->
    res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        def txt = f.getText('UTF-8')
        (txt =~ /@android:(\w+)\/([\w.]+)/).each { all, type, name -> wanted << "${type}/${name}".toString() }
        (txt =~ /\?android:(?:attr\/)?([\w.]+)/).each { all, name -> wanted << "attr/${name}".toString() }
        (txt =~ /\sandroid:(\w+)\s*=/).each { all, name -> wanted << "attr/${name}".toString() }
        (txt =~ /name="android:(\w+)"/).each { all, name -> wanted << "attr/${name}".toString() }
    }
}
def missing = wanted.findAll { !(it in known) }
def stubApk = null
if (missing) {
    def androidAll = project.artifacts.find { it.artifactId == 'android-all' }?.file
    def loader = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null)
    def stubRes = new File(androidDir, 'framework-stub/res/values'); stubRes.deleteDir(); stubRes.mkdirs()
    def xml = new StringBuilder('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    def found = [], unknown = []
    missing.each { tn ->
        def (type, name) = tn.split('/', 2)
        Integer id = null
        try { id = loader.loadClass('android.R$' + type).getField(name.replace('.', '_')).getInt(null) } catch (Throwable e) { }
        if (id == null) { unknown << tn; return }
        found << tn
        def hex = String.format('0x%08x', id)
        switch (type) {
            case 'attr': xml << "  <attr name=\"${name}\" format=\"reference|color|boolean|dimension|float|integer|string|fraction\"/>\n"; break
            case 'style': xml << "  <style name=\"${name}\" parent=\"\"/>\n"; break
            case 'id': xml << "  <item type=\"id\" name=\"${name}\"/>\n"; break
            case 'color': xml << "  <color name=\"${name}\">#ff000000</color>\n"; break
            case 'dimen': xml << "  <dimen name=\"${name}\">0dp</dimen>\n"; break
            case 'string': xml << "  <string name=\"${name}\"></string>\n"; break
            case 'bool': xml << "  <bool name=\"${name}\">false</bool>\n"; break
            case 'integer': xml << "  <integer name=\"${name}\">0</integer>\n"; break
            default: xml << "  <item type=\"${type}\" name=\"${name}\">@null</item>\n"
        }
        xml << "  <public type=\"${type}\" name=\"${name}\" id=\"${hex}\"/>\n"
    }
    xml << '</resources>\n'
    new File(stubRes, 'stub.xml').text = xml.toString()
    def stubDir = stubRes.parentFile.parentFile
    new File(stubDir, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    stubApk = new File(androidDir, 'framework-stub.apk')
    def (rc, out) = run([aapt, 'package', '-f', '-x', '-M', new File(stubDir, 'AndroidManifest.xml'), '-S', new File(stubDir, 'res'), '-F', stubApk],
                        new File(androidDir, 'framework-stub.log'))
    if (rc != 0) throw new RuntimeException("aapt (framework stub) failed:\n" + out)
    log.info("framework stub: ${found.size()} names newer than ${frameworkRes.name} (${found.take(4).join(', ')}...)" +
             (unknown ? "; not in android-all either: ${unknown}" : ''))
}

// 3b. the manifest Robolectric and aapt see: the app's, plus <uses-sdk> if it has none
def manifestIn = new File(base, 'src/main/AndroidManifest.xml')
def manifest = new File(androidDir, 'AndroidManifest.xml')
def mtxt = manifestIn.getText('UTF-8')
if (!mtxt.contains('<uses-sdk'))
    mtxt = mtxt.replaceFirst(/(<manifest\b[^>]*>)/, "\$1\n    <uses-sdk android:minSdkVersion=\"${props['android.minSdk']}\" android:targetSdkVersion=\"${props['android.targetSdk']}\" />")
manifest.setText(mtxt, 'UTF-8')

// 3c. aapt package -> resources.ap_ + R.txt (the app's final ids)
def libPkgs = libs*.pkg.findAll { it && it != appPkg }.unique()
def appPkgs = [appPkg] + (props['android.extraRPackages'] ?: '').split(/[,:\s]+/).findAll { it }
def assets = new File(base, 'src/main/assets')
def apk = new File(androidDir, 'resources.ap_')
def aaptJ = new File(androidDir, 'aapt-r'); aaptJ.deleteDir(); aaptJ.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-J', aaptJ, '-F', apk, '--output-text-symbols', androidDir,
           '--min-sdk-version', props['android.minSdk'], '--target-sdk-version', props['android.targetSdk']]
if (stubApk) cmd += ['-I', stubApk]          // first: its type sizes are the larger ones
cmd += ['-I', frameworkRes]
resDirs.each { cmd += ['-S', it] }
if (assets.isDirectory()) cmd += ['-A', assets]
new File(androidDir, 'aapt-command.txt').text = cmd.join(' ') + '\n'
def t1 = System.currentTimeMillis()
def (rc, out) = run(cmd, new File(androidDir, 'aapt.log'))
def errors = out.readLines().findAll { it.trim() && !it.startsWith('ResourceType W') }
if (rc != 0) throw new RuntimeException("aapt failed (rc=${rc}); command in target/android/aapt-command.txt:\n" + errors.take(40).join('\n'))
log.info("aapt: ${resDirs.size()} res dirs, ${apk.length() >> 10} KiB resources.ap_ in ${System.currentTimeMillis() - t1} ms")

// 3d. R classes, the way the Android Gradle plugin makes them: every symbol for the app packages,
//     each library package gets the symbols of its own R.txt, all with the app's final values.
//     Sources go to target/generated-sources/r (for reading), classes straight into target/classes.
def rTxt = new File(androidDir, 'R.txt')
def values = [:]           // "class/name" -> [javaType, value]
def order = [:].withDefault { [] }
rTxt.eachLine { l ->
    def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m.matches()) { values["${m.group(2)}/${m.group(3)}".toString()] = [m.group(1), m.group(4)]; order[m.group(2)] << m.group(3) }
}
def writeR = { String pkg, Map<String, List<String>> symbols ->
    def f = new File(rDir, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
    f.withWriter('UTF-8') { w ->
        w << "/* generated by build/android.groovy from target/android/R.txt */\npackage ${pkg};\n\npublic final class R {\n"
        symbols.each { cls, names ->
            w << "  public static final class ${cls} {\n"
            names.each { n -> def v = values["${cls}/${n}".toString()]; w << "    public static final ${v[0]} ${n} = ${v[1]};\n" }
            w << "  }\n"
        }
        w << "}\n"
    }
    f
}
def rFiles = appPkgs.collect { writeR(it, new TreeMap(order)) }
def lost = [] as Set
libs.findAll { it.pkg && it.pkg != appPkg }.groupBy { it.pkg }.each { pkg, ls ->
    def syms = new TreeMap<String, List<String>>()
    ls.each { lib ->
        def txt = new File(lib.dir, 'R.txt')
        if (!txt.exists()) return
        txt.eachLine { l ->
            def m = l =~ /^int(?:\[\])? (\w+) (\w+) /
            if (!m.find()) return
            if (values.containsKey("${m.group(1)}/${m.group(2)}".toString())) { def lst = syms.computeIfAbsent(m.group(1)) { [] }; if (!lst.contains(m.group(2))) lst << m.group(2) }
            else lost << "${pkg}.R.${m.group(1)}.${m.group(2)}".toString()
        }
    }
    if (syms) rFiles << writeR(pkg, syms)
}
def lostFile = new File(androidDir, 'R-symbols-without-resource.txt')
lostFile.text = lost.join('\n')
// stale symbols a library's R.txt copied from older versions of its dependencies; Gradle drops them too
if (lost) log.info("R: ${lost.size()} library R.txt symbols have no resource in the app, left out (list: ${lostFile.name})")
def classesDir = new File(project.build.outputDirectory); classesDir.mkdirs()
def stampR = new File(androidDir, 'R.compiled')
def rKey = rTxt.text.hashCode() + ':' + rFiles*.path.join(',').hashCode()
if (!stampR.exists() || stampR.text != rKey.toString() || !new File(classesDir, appPkg.replace('.', '/') + '/R.class').exists()) {
    def t2 = System.currentTimeMillis()
    def javac = javax.tools.ToolProvider.systemJavaCompiler
    def fm = javac.getStandardFileManager(null, null, java.nio.charset.StandardCharsets.UTF_8)
    def ok = javac.getTask(null, fm, null, ['-d', classesDir.path, '--release', '17', '-nowarn', '-proc:none', '-implicit:none', '-g:none'],
                           null, fm.getJavaFileObjectsFromFiles(rFiles)).call()
    fm.close()
    if (!ok) throw new RuntimeException('javac failed on the generated R classes')
    stampR.text = rKey.toString()
    // javac inlines R's constants: with new ids every Java class must be compiled again, so the
    // compiler plugin's record of what it compiled last time is dropped
    new File(target, 'maven-status').deleteDir()
    log.info("R: ${rFiles.size()} R classes (${appPkgs.join(', ')} + ${rFiles.size() - appPkgs.size()} libraries) compiled in ${System.currentTimeMillis() - t2} ms")
}

// ---------------------------------------------------------------- 4. Robolectric's test_config.properties
def testCfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testCfg.parentFile.mkdirs()
def esc = { File f -> f.absolutePath.replace('\\', '\\\\') }
testCfg.text = """android_merged_manifest=${esc(manifest)}
android_merged_resources=${esc(new File(base, 'src/main/res'))}
android_merged_assets=${esc(assets)}
android_resource_apk=${esc(apk)}
android_custom_package=${appPkg}
"""
log.info("android step took ${System.currentTimeMillis() - t0} ms in all")
