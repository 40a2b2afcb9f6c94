// Runs at generate-sources: puts the classes of each AAR on the class path, links the resources of
// the app and its AARs with Debian's aapt, and writes Robolectric's test_config.properties.
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)

def unzip = { File zip, File into, Closure<Boolean> wanted ->
    new ZipFile(zip).withCloseable { archive ->
        archive.entries().each { entry ->
            if (entry.directory || !wanted(entry.name)) return
            def out = new File(into, entry.name)
            out.parentFile.mkdirs()
            archive.getInputStream(entry).withCloseable { input -> out.withOutputStream { it << input } }
        }
    }
}

def run = { List<String> args ->
    def process = args.execute()
    def output = new StringBuilder()
    process.consumeProcessOutput(output, output)
    if (process.waitFor() != 0) throw new IllegalStateException("${args[0]} failed:\n$output")
}

// A previous build's kotlin.collections facades would hide the standard library's from kotlinc.
new File(classes, 'kotlin/collections').deleteDir()
new File(classes, "META-INF/${project.artifactId}.kotlin_module").delete()

// Libraries keep their classes and resources in AARs, which Maven leaves off the class path.
def resourceDirs = []
def libraryPackages = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def unpacked = new File(target, "aar/${artifact.groupId}-${artifact.artifactId}")
    unzip(artifact.file, unpacked) { true }
    def into = artifact.scope == 'test' ? testClasses : classes
    def jars = [new File(unpacked, 'classes.jar')] + (new File(unpacked, 'libs').listFiles() ?: [])
    jars.findAll { it.name.endsWith('.jar') && it.exists() }.each { jar ->
        unzip(jar, into) { name -> name != 'META-INF/MANIFEST.MF' }
    }
    def res = new File(unpacked, 'res')
    if (artifact.scope != 'test' && res.directory && res.list().length > 0) {
        // aapt v1 reads neither of two aapt2-era forms in the AARs' values.
        new File(res, 'values').eachFileMatch(~/.*\.xml/) { values ->
            values.text = values.text
                .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
        }
        resourceDirs << res
        libraryPackages << (new File(unpacked, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def generated = new File(target, 'generated-sources/r')
generated.deleteDir()
generated.mkdirs()
def apk = new File(target, 'navis.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', "$base/src/main/AndroidManifest.xml",
               '-I', '/usr/share/android-framework-res/framework-res.apk',
               '-S', "$base/src/main/res"] +
    resourceDirs.collectMany { ['-S', it.path] } +
    ['--extra-packages', libraryPackages.unique().join(':'), '-J', generated.path, '-F', apk.path]
run(command)

// The app's R.java is kept as written: the linked ids must be the ones it holds.
def appR = new File(generated, 'com/talbero/app/navis/R.java')
// Each "R.<type>.<name>" with its value, read off an R.java.
def ids = { File file ->
    def values = [:]
    def type = null
    file.eachLine { line ->
        def clazz = line =~ /class (\w+) \{/
        if (clazz) type = clazz[0][1]
        def field = line =~ /int (\w+)\s*=\s*(0x[0-9a-f]+|\d+);/
        if (field) values["R.$type.${field[0][1]}".toString()] = Long.decode(field[0][2]).intValue()
    }
    values
}
def linked = ids(appR)
ids(new File(base, 'src/main/java/com/talbero/app/navis/R.java')).each { name, value ->
    if (linked[name] != value) throw new IllegalStateException("$name is ${linked[name]} in the linked resources, $value in R.java")
}
appR.delete()
project.addCompileSourceRoot(generated.path)
project.addCompileSourceRoot("$base/stubs")

def config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.talbero.app.navis
"""

// Test inputs for the updater: two small APKs made with aapt and signed with a throwaway key, one
// for this package and one for another.
def apks = new File(target, 'apks')
apks.mkdirs()
def keystore = new File(target, 'apks/test.keystore')
if (!keystore.exists()) {
    run(["${System.getProperty('java.home')}/bin/keytool", '-genkeypair', '-keystore', keystore.path, '-storepass', 'android',
         '-keypass', 'android', '-alias', 'test', '-keyalg', 'RSA', '-keysize', '2048', '-dname', 'CN=Navis test', '-validity', '10000'])
}
['com.talbero.app.navis', 'com.talbero.app.other'].each { packageName ->
    def manifest = new File(apks, 'AndroidManifest.xml')
    manifest.text = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$packageName\" />\n"
    run(['aapt', 'package', '-f', '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', "$apks/${packageName}.ap_"])
    run(['apksigner', 'sign', '--ks', keystore.path, '--ks-pass', 'pass:android', '--min-sdk-version', '24',
         '--out', "$apks/${packageName}.apk", "$apks/${packageName}.ap_"])
}
