// Runs after kotlinc, before javac. src/main/java/kotlin/collections adds functions to the standard
// library's multifile facades ArraysKt and CollectionsKt; our facade class shadows the library's, so
// it takes the library facade's superclass (the standard library is built with
// -Xmultifile-parts-inherit) and one class serves both.
import java.util.zip.ZipFile
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

def stdlib = project.artifacts.find { it.groupId == 'org.jetbrains.kotlin' && it.artifactId == 'kotlin-stdlib' }.file
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
new ZipFile(stdlib).withCloseable { jar ->
    ['ArraysKt', 'CollectionsKt'].each { facade ->
        def ours = new File(classes, "kotlin/collections/${facade}.class")
        def superName = new ClassReader(jar.getInputStream(jar.getEntry("kotlin/collections/${facade}.class"))).superName
        def writer = new ClassWriter(0)
        new ClassReader(ours.bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            void visit(int version, int access, String name, String signature, String superClass, String[] interfaces) {
                super.visit(version, access, name, signature, superName, interfaces)
            }

            MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    void visitMethodInsn(int opcode, String owner, String method, String type, boolean isInterface) {
                        def constructor = opcode == Opcodes.INVOKESPECIAL && method == '<init>' && owner == 'java/lang/Object'
                        super.visitMethodInsn(opcode, constructor ? superName : owner, method, type, isInterface)
                    }
                }
            }
        }, 0)
        ours.bytes = writer.toByteArray()
    }
    // Test sources are compiled against the standard library's module mapping first.
    jar.entries().findAll { it.name ==~ /META-INF\/.*\.kotlin_module/ }.each { entry ->
        def out = new File(testClasses, entry.name)
        out.parentFile.mkdirs()
        jar.getInputStream(entry).withCloseable { input -> out.withOutputStream { it << input } }
    }
}
