/*
 * Checks for exactly two command-line arguments, builds a Simulator from the workload file path
 * and algorithm name, then runs it; a usage error or any SimulatorException prints a message and
 * exits with status 1, success with 0.
 */
package sydelin;

public class Main {


    public static void main(String[] args) {
        if(args.length != 2){
            System.err.println("Usage: java -jar DiscreteTimeSchedulingSimulator.jar <workload file> <scheduling algorithm>");
            System.exit(1);
        }

        try {
            Simulator simulator = new Simulator(args[0], args[1]);
            simulator.run();
        }catch(SimulatorException e){
            System.err.println(e.getMessage());
            System.err.println("abort");
            System.exit(1);
        }


        System.exit(0);
    }
}
