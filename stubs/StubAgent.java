// Stand-in for the authlib-injector agent (not the agent): a -javaagent that only writes the
// argument it got, the yggdrasil address.

public final class StubAgent {

    /**
     * Takes no Instrumentation and changes no class; authlib-injector uses this hook to point the
     * game's sign-in at that address.
     */
    public static void premain(String arg) {
        System.out.println("authlib-injector stand-in: " + arg);
    }
}
