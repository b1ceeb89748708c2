// The Android build steps Maven lacks. gmavenplus runs this in generate-sources, with the test scope resolved.
//  1. Every resolved AAR is unzipped to target/aar/<groupId>_<artifactId> (classes.jar, res/, AndroidManifest.xml,
//     R.txt; jetified first if its code still names android.support.*), and its Maven artifact is then made to
//     stand for that classes.jar, so kotlinc, javac and surefire all put it on the class path.
//  2. aapt (aapt1) links src/main/res with every AAR's res/ against Android 10's framework-res.apk: R.java for the
//     app, target/resources.ap_ for Robolectric, and target/R.txt, from which each library gets an R class with
//     the symbols of its own R.txt; test_config.properties tells Robolectric where the manifest and .ap_ are.
//  0. src/main/java is compiled, but for the files named in the pom's excluded.sources (those that don't compile yet),
//     through a tree of links in target/included-sources; each stand-in folder in stubs/ (not the backend) is compiled too.
//  3. kotlin-android-extensions (synthetic view properties) is published for kotlin-compiler-embeddable only:
//     its references to org.jetbrains.kotlin.com.intellij are moved back to com.intellij, the package used by
//     kotlin-maven-plugin's compiler, and the "plugin no longer supported" error it reports since 1.8 is removed.
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.plugin.MojoExecutionException
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor
import com.android.manifmerger.ManifestMerger2
import com.android.manifmerger.MergingReport
import com.android.utils.StdLogger

def target = new File(project.build.directory)
def base = project.basedir
def appPackage = project.properties['android.package']
def aapt = project.properties['android.aapt'] ?: 'aapt'
def frameworkRes = project.properties['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk'

// ---- 0. sources ------------------------------------------------------------------------------------
def srcMain = new File(base, 'src/main/java')
def excluded = ((session.userProperties.containsKey('excluded.sources') ? session.userProperties : project.properties)['excluded.sources'] ?: '').split(/\s+/).findAll { it } as Set
def included = new File(target, 'included-sources')
included.deleteDir()
srcMain.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = srcMain.toPath().relativize(f.toPath()).toString()
    if (rel in excluded) return
    def link = new File(included, rel)
    link.parentFile.mkdirs()
    java.nio.file.Files.createSymbolicLink(link.toPath(), f.toPath())
}
project.compileSourceRoots.remove(srcMain.path)
project.addCompileSourceRoot(included.path)
if (new File(base, 'stubs').isDirectory()) new File(base, 'stubs').eachDir { if (it.name != 'backend') project.addCompileSourceRoot(it.path) }

// ---- 1. AARs ------------------------------------------------------------------------------------
def onClasspath = new DefaultArtifactHandler('aar')
onClasspath.addedToClasspath = true
onClasspath.extension = 'jar'
onClasspath.language = 'java'
def libRes = []              // res dirs, dependents before their dependencies (aapt: first one wins)
def libR = [:]               // library package -> its R.txt
def libManifests = []
def jetifier = null
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def out = new File(target, "aar/${a.groupId}_${a.artifactId}")
    def stamp = new File(out, '.from')
    def from = "${a.file.path}:${a.file.lastModified()}:${new File(base, 'android.groovy').lastModified()}"
    if (!stamp.isFile() || stamp.text != from) {
        out.deleteDir()
        out.mkdirs()
        def aar = a.file
        if (!a.groupId.startsWith('androidx.') && usesSupportLibrary(aar)) {
            // code built on com.android.support: rewrite it to androidx, as Gradle's android.enableJetifier does
            jetifier = jetifier ?: Processor.getField('Companion').get(null).createProcessor3(
                    ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
            aar = new File(out, 'jetified.aar')
            jetifier.transform2([new FileMapping(a.file, aar)] as Set, true, false)
            log.info("jetified ${a}")
        }
        new ZipFile(aar).withCloseable { zip ->
            zip.entries().each { e ->
                if (!e.directory && (e.name in ['classes.jar', 'AndroidManifest.xml', 'R.txt'] || e.name.startsWith('res/')
                        || (e.name.startsWith('libs/') && e.name.endsWith('.jar')))) {
                    def f = new File(out, e.name)
                    f.parentFile.mkdirs()
                    f.withOutputStream { it << zip.getInputStream(e) }
                }
            }
        }
        // what aapt2 accepts and aapt1 rejects: <id name=../>, a format on a framework attr in a styleable,
        // and a layout naming @id/x before its @+id/x
        if (new File(out, 'res').isDirectory()) new File(out, 'res').eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def s = f.getText('UTF-8')
            def t = f.parentFile.name.startsWith('values')
                    ? s.replaceAll(/<id(\s+name="[^"]+"\s*)\/>/, '<item type="id"$1/>')
                       .replaceAll(/<attr\b[^>]*name="android:[^>]*>/) { String tag -> tag.replaceAll(/\s+format="[^"]*"/, '') }
                    : s.replace('"@id/', '"@+id/')
            if (t != s) f.setText(t, 'UTF-8')
        }
        // one jar for the class path: classes.jar plus any libs/*.jar (e.g. emoji2's repackaged flatbuffers)
        def jars = [new File(out, 'classes.jar')].findAll { it.isFile() } + (new File(out, 'libs').listFiles() ?: []).toList()
        if (jars.size() != 1) {
            def seen = [] as Set
            new JarOutputStream(new FileOutputStream(new File(out, 'classes-all.jar'))).withCloseable { jar ->
                jars.each { j -> new ZipFile(j).withCloseable { z -> z.entries().each { e ->
                    if (!e.directory && seen.add(e.name)) { jar.putNextEntry(new ZipEntry(e.name)); jar << z.getInputStream(e); jar.closeEntry() }
                } } }
            }
        }
        stamp.text = from
    }
    def classes = new File(out, 'classes-all.jar').isFile() ? new File(out, 'classes-all.jar') : new File(out, 'classes.jar')
    a.file = classes
    a.artifactHandler = onClasspath

    def res = new File(out, 'res')
    def rtxt = new File(out, 'R.txt')
    if (res.isDirectory()) libRes << res
    def manifest = new File(out, 'AndroidManifest.xml')
    if (manifest.isFile()) libManifests << manifest
    if (manifest.isFile() && (res.isDirectory() || rtxt.length() > 0)) {
        def m = manifest.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/
        if (m.find() && m.group(1) != appPackage) libR[m.group(1)] = rtxt
    }
}

// ---- 2. manifest merger (AGP's own) and aapt -------------------------------------------------------
// the libraries' components and meta-data (e.g. Firebase's ComponentDiscoveryService registrars) go into
// the manifest that aapt packs into resources.ap_ and that Robolectric reads
def manifest = new File(target, 'AndroidManifest.xml')
def merger = ManifestMerger2.newMerger(new File(base, 'src/main/AndroidManifest.xml'),
        new StdLogger(StdLogger.Level.WARNING), ManifestMerger2.MergeType.APPLICATION)
libManifests.each { merger.addLibraryManifest(it) }
merger.setPlaceHolderValue('applicationId', appPackage)
def report = merger.merge()
if (report.result.isError()) fail("manifest merger failed:\n${report.reportString}")
manifest.setText(report.getMergedDocument(MergingReport.MergedManifestKind.MERGED), 'UTF-8')

def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def appRes = new File(base, 'src/main/res')
def assets = new File(base, 'src/main/assets')
rDir.deleteDir()
rDir.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', frameworkRes, '-J', rDir.path, '-F', apk.path, '--output-text-symbols', target.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
libRes.each { cmd += ['-S', it.path] }
if (assets.isDirectory()) cmd += ['-A', assets.path]
def t0 = System.currentTimeMillis()
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(System.out, err)
if (proc.waitFor() != 0) fail("aapt failed:\n${err}\ncommand: ${cmd.join(' ')}")

// the libraries' R classes: their own R.txt symbols with the app's final values (non-final fields, as AGP does)
def values = [:]
new File(target, 'R.txt').eachLine { l -> def p = l.split(' ', 4); values["${p[1]} ${p[2]}"] = [p[0], p[3]] }
libR.each { pkg, rtxt ->
    def byType = new TreeMap<String, StringBuilder>()
    (rtxt.isFile() ? rtxt : new File(target, 'R.txt')).eachLine { l ->
        def p = l.split(' ', 4)
        def v = values["${p[1]} ${p[2]}"]
        if (p.length < 4 || v == null) return
        byType.computeIfAbsent(p[1]) { new StringBuilder() }.append("    public static ${v[0]} ${p[2]} = ${v[1]};\n")
    }
    def java = new File(rDir, pkg.replace('.', '/') + '/R.java')
    java.parentFile.mkdirs()
    java.text = "package ${pkg};\n\npublic final class R {\n" +
            byType.collect { type, fields -> "  public static final class ${type} {\n${fields}  }\n" }.join() + '}\n'
}
log.info("aapt linked ${libRes.size()} library res dirs in ${System.currentTimeMillis() - t0} ms; R classes for ${appPackage} and ${libR.size()} library packages")
project.addCompileSourceRoot(rDir.path)

def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
"""

// ---- 3. kotlin-android-extensions for kotlin-maven-plugin ---------------------------------------------
def kae = pluginArtifacts.find { it.artifactId == 'kotlin-android-extensions' }.file
def kaeOut = new File(target, 'kotlin-android-extensions.jar')
if (!kaeOut.isFile() || kaeOut.lastModified() < kae.lastModified()) {
    def unshade = new Remapper() {
        String map(String name) {
            name.startsWith('org/jetbrains/kotlin/com/intellij/') ? name.substring('org/jetbrains/kotlin/'.length()) : name
        }
    }
    new ZipFile(kae).withCloseable { zip ->
        new JarOutputStream(new FileOutputStream(kaeOut)).withCloseable { jar ->
            zip.entries().each { e ->
                if (e.directory) return
                byte[] bytes = zip.getInputStream(e).bytes
                if (e.name.endsWith('.class')) {
                    def cw = new ClassWriter(0)
                    ClassVisitor cv = new ClassRemapper(cw, unshade)
                    if (e.name.endsWith('/AndroidComponentRegistrar$Companion.class')) {
                        cv = new ClassVisitor(Opcodes.ASM9, cv) {
                            MethodVisitor visitMethod(int acc, String name, String desc, String sig, String[] exc) {
                                def mv = super.visitMethod(acc, name, desc, sig, exc)
                                if (name != 'reportRemovedError') return mv
                                mv.visitCode(); mv.visitInsn(Opcodes.RETURN); mv.visitMaxs(0, 2); mv.visitEnd()
                                return null    // drop the original body
                            }
                        }
                    }
                    new ClassReader(bytes).accept(cv, 0)
                    bytes = cw.toByteArray()
                }
                jar.putNextEntry(new ZipEntry(e.name))
                jar.write(bytes)
                jar.closeEntry()
            }
        }
    }
}

// does the AAR's classes.jar name android/support/ classes?
boolean usesSupportLibrary(File aar) {
    new ZipFile(aar).withCloseable { zip ->
        def cj = zip.getEntry('classes.jar')
        if (cj == null) return false
        def zin = new ZipInputStream(zip.getInputStream(cj))
        for (def e = zin.nextEntry; e != null; e = zin.nextEntry) {
            if (e.name.endsWith('.class') && new String(zin.readAllBytes(), 'ISO-8859-1').contains('android/support/')) return true
        }
        return false
    }
}

void fail(String msg) { throw new MojoExecutionException(msg) }
