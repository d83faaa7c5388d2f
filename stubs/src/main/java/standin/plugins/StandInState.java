// Stand-in support: the state of one other plug-in's stand-in, set and printed from the console
// (`plugin <Name> <args...>`).
package standin.plugins;

import java.util.List;

public interface StandInState {

    /** Runs one console sub-command (set/print) and says what it did, or why the input was bad. */
    String command(List<String> args);
}
