package sydelin;

/**
 * One workload entry plus the state the simulation changes as it runs. Simulator reads and writes
 * the fields directly.
 */
public class Job {


    // @Type: string
    public String name;

    // @Type: non-negative integer
    public long arrival_time;

    // @Type: non-negative integer
    public long priority;

    // @Type: strictly positive integer
    public long CPU_burst;

    // @Type: strictly positive integer
    public long IO_burst;

    // @Type: strictly positive integer
    public long num_iterations;



    // Simulation state fields which are also part of the Job type:

    // @Type: non-negative integer
    public long remaining_CPU;

    // @Type: non-negative integer
    public long remaining_IO;

    // @Type: non-negative integer
    public long iterations;

    // @Type: non-negative integer
    public long CPU_usage_since_last_dispatch;



    // Constructor

    public Job(String n, long a, long p, long CB, long IOB, long IC){
        name = n;
        arrival_time = a;
        priority = p;
        CPU_burst = CB;
        IO_burst = IOB;
        num_iterations = IC;

        // All run state starts at zero. remaining_CPU is loaded from CPU_burst only when the job
        // arrives or comes back from IO.
        remaining_CPU = 0;
        remaining_IO = 0;
        CPU_usage_since_last_dispatch = 0;
        iterations = 0;
    }


    // Those metrics will be computed by the simulation program:

    // @Type: non-negative integer
    public long wait_time = 0;

    // @Type: non-negative integer
    public long completion_time = 0;
}
