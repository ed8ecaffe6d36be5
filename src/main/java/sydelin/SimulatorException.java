/*
 * Checked exception carrying only a message, used for workload parsing failures and unknown
 * scheduling algorithm names.
 */
package sydelin;

public class SimulatorException extends Exception{
    public SimulatorException(String msg){
        super(msg);
    }
}
