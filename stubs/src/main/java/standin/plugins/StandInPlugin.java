// Stand-in support: implemented by each other plug-in's stand-in main class, giving the console
// and the stand-in APIs the plug-in's state.
package standin.plugins;

public interface StandInPlugin {

    StandInState state();
}
