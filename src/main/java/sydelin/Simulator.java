package sydelin;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public class Simulator {

    private ArrayList<Job> jobs = new ArrayList<>();
    private String scheduling_algorithm;
    private long clock;
    private Job running_job;
    private ArrayList<Job> ready_queue = new ArrayList<>();
    private Set<Job> blocked_jobs = new HashSet<>();
    private Set<Job> terminated_jobs = new HashSet<>();


    /**
     * Any parse failure, including a missing file, becomes a SimulatorException that keeps only
     * the message. The file and line were already printed to stderr.
     */
    public Simulator(String workload_file, String scheduling_algorithm) throws SimulatorException{
        clock = 0;

        try {
            parseWorkloadFile(workload_file);
        }catch(Exception e){
            throw new SimulatorException(e.getMessage());
        }

        this.scheduling_algorithm = scheduling_algorithm;
    }


    private void parseWorkloadFile(String workload_file) throws FileNotFoundException, Exception {
        Scanner scanner;
        int linecount;

        // Open file
        try {
            File file = new File(workload_file);
            scanner = new Scanner(file);
            linecount = 0;
        }catch(FileNotFoundException e){
            System.err.println("Cannot open file " + workload_file + ": " + e.getMessage());
            throw e;
        }

        // Parse file
        while(scanner.hasNext()){
            String job_line = scanner.nextLine();
            linecount++;
            try {
                parseWorkloadLine(job_line);
            } catch (Exception e) {
                System.err.println(workload_file + ", " + linecount + ": " + e.getMessage());
                throw e;
            }
        }

    scanner.close();
    }

    private void parseWorkloadLine(String line) throws Exception {

        // Split the line in tokens; a line whose first character is '#' is a comment
        String[] tokens = line.split("\\s+");
        // The test uses the raw line, so an indented "#" line is not a comment and fails the
        // whitespace check.
        if(line.startsWith("#"))
            return;


        // Reject lines starting with white space
        if(tokens[0].equals(""))
            throw new Exception("Job description cannot start with white spaces");


        // Check number of tokens
        if(tokens.length != 6)
            throw new Exception("Exactly 6 elements required to describe a job (found " + tokens.length + ")");


        // Read the different elements of the job description
        long arrival_time, priority, CPU_burst, IO_burst, num_iterations;

        // Any non-digit or out-of-range value reports only "Syntax error". The name in token 0 is
        // not checked, so duplicate names are accepted.
        try{
            arrival_time = Long.parseLong(tokens[1]);
            priority = Long.parseLong(tokens[2]);
            CPU_burst = Long.parseLong(tokens[3]);
            IO_burst = Long.parseLong(tokens[4]);
            num_iterations = Long.parseLong(tokens[5]);
        }catch(NumberFormatException e){
            throw new Exception("Syntax error");
        }


        // Check the values
        if(arrival_time < 0)
            throw new Exception("Invalid arrival time (should be non-negative)");

        // Non-negative priorities keep the -1 sentinel in
        // find_first_highest_priority_job_in_ready_queue from colliding with a real value.
        if(priority < 0)
            throw new Exception("Invalid priority (should be non-negative)");

        // With bursts of at least 1, a queued job always has remaining_CPU >= 1 and a running job
        // reaches exactly 0 before it blocks.
        if(CPU_burst < 1)
            throw new Exception("Invalid CPU burst (should be strictly positive)");

        if(IO_burst < 1)
            throw new Exception("Invalid IO burst (should be strictly positive)");

        // At least one iteration is required, so the equality test on iterations is always
        // reached.
        if(num_iterations < 1)
            throw new Exception("Invalid number of iterations (should be strictly positive)");



        // Create the new job and add it to the list of jobs
        Job job = new Job(tokens[0],
                arrival_time,
                priority,
                CPU_burst,
                IO_burst,
                num_iterations);

        jobs.add(job);
    }


    /**
     * All output goes to stderr. The algorithm name is checked only in schedule(), so an unknown
     * name fails after the workload table is printed.
     */
    public void run() throws SimulatorException {
        System.err.println("\n------------------------------------------------------");
        System.err.println("|  Simulated workload                                |");
        System.err.println("------------------------------------------------------\n");

        System.err.println("\t\tarriv.\tprio.\tCPUb\tIOb\titer.");

        for(Job j : jobs){
            System.err.println("  - " + j.name + ": \t" +
                    "  " + j.arrival_time + "\t" +
                    "  " + j.priority + "\t" +
                    "  " + j.CPU_burst + "\t" +
                    "  " + j.IO_burst + "\t" +
                    "  " + j.num_iterations);
        }


        System.err.println("\n------------------------------------------------------");
        System.err.println("|  X: execute   |     R: ready    |     B: blocked   |");
        System.err.println("------------------------------------------------------\n");


        System.err.print("\t");
        for(Job j : jobs)
            System.err.print(j.name + "\t");
        System.err.println("\n");





        // Each pass is one time unit: arrivals, then scheduling, then printing, then execution. It
        // always runs at least once, even with no jobs.
        do {
            // At each time unit of the simulation, first we add to the ready queue
            // any newly arrived job
            for(Job j : jobs){
                // Equality means each job enters exactly once, at the tick equal to its arrival
                // time.
                if(j.arrival_time == clock){
                    j.remaining_CPU = j.CPU_burst;
                    ready_queue.add(j);
                }
            }


            // Then we use our active scheduling algorithm to decide who will use the CPU during this
            // time unit of the simulation
            schedule();


            // Print the current state of the simulation
            printCurrentState();

            // Yield the main thread (the simulation) briefly
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
            }


            // Now the simulator will execute a time unit on the current
            // running job
            for(Job j : jobs){
                // If /j/ is the running job, then decrease its remaining CPU requirement
                if(running_job == j){
                    // This counter is what round robin compares against its quantum.
                    j.CPU_usage_since_last_dispatch++;
                    j.remaining_CPU--;

                    // When /j/ has used up its current CPU requirement, we will add it to
                    // the set of blocked jobs
                    if(j.remaining_CPU == 0){
                        // The else-if below means IO starts counting down on the next tick, not
                        // this one.
                        j.remaining_IO = j.IO_burst;
                        blocked_jobs.add(j);
                        running_job = null;
                    }
                }


                // Blocked jobs progress on their IO burst
                else if (blocked_jobs.contains(j)){
                    j.remaining_IO--;

                    if(j.remaining_IO == 0){
                        j.iterations++;

                        // If the job has completed all of its iterations, mark it completed
                        if(j.iterations == j.num_iterations){
                            // Completion is the end of this tick. For example, a job arriving at 0
                            // with CPU 2, IO 3 and 1 iteration runs ticks 0 to 1, does IO on ticks
                            // 2 to 4, and completes at 5.
                            j.completion_time = clock + 1;

                            // Remove the job from the set of blocked jobs
                            blocked_jobs.remove(j);

                            // Add the job to the set of terminated jobs
                            terminated_jobs.add(j);
                        }

                        // The job is not terminated
                        else{
                            // The job goes to the tail of the ready queue. This tick is not
                            // counted as waiting because the branch above was taken.
                            j.remaining_CPU = j.CPU_burst;

                            // Remove the job from the set of blocked jobs
                            blocked_jobs.remove(j);

                            // Insert the job back in the ready queue
                            ready_queue.add(j);
                        }
                    }
                }

                // Waiting jobs increase their wait_time
                else if(ready_queue.contains(j)){
                    // Counts ticks spent in the queue after scheduling, including the tick in
                    // which a job was preempted.
                    j.wait_time++;
                }
            }

            clock++;

        }while(terminated_jobs.size() != jobs.size());




        // Print the summary statistics
        System.err.println("\n------------------------------------------------------");
        System.err.println("|  Summary statistics                                |");
        System.err.println("------------------------------------------------------\n");

        System.err.println("\tturnaround time\t\twait time");
        System.err.println("       --------------------------------------");
        for(Job j : jobs){
            System.err.print(j.name);
            // Turnaround runs from arrival to the end of the last IO burst.
            System.err.print("\t      " + (j.completion_time - j.arrival_time));
            System.err.print("\t\t    " + j.wait_time);
            System.err.println();
        }

        System.err.println();
    }


    private void printCurrentState(){
        System.err.print(clock + ":\t");
        for(Job j : jobs){

            // Arrival is tested first, so "-" marks both not-yet-arrived and terminated jobs. "?"
            // marks an arrived job in no known state.
            if(j.arrival_time > clock)
                System.err.print("-\t");
            else if(running_job == j)
                System.err.print("X\t");
            else if(blocked_jobs.contains(j))
                System.err.print("B\t");
            else if(ready_queue.contains(j))
                System.err.print("R\t");
            else if(terminated_jobs.contains(j))
                System.err.print("-\t");
            else
                System.err.print("?\t");
        }
        System.err.println();
    }


    /**
     * A preempted job keeps its remaining_CPU. Only the usage counter restarts, so a new
     * round-robin quantum counts from this dispatch.
     */
    private void dispatch_job(Job j){
        running_job = j;
        if(running_job.remaining_CPU == 0)
            running_job.remaining_CPU = running_job.CPU_burst;

        running_job.CPU_usage_since_last_dispatch = 0;
    }


    /**
     * A lower number means a higher priority. The strict < keeps the earliest-queued job on ties.
     * Returns null on an empty queue, so callers check for that first.
     */
    private Job find_first_highest_priority_job_in_ready_queue(){
        long min_priority = -1;
        Job picked_job = null;

        for(Job j : ready_queue){
            if(min_priority == -1 || j.priority < min_priority){
                picked_job = j;
                min_priority = picked_job.priority;
            }
        }
        return picked_job;
    }


    /**
     * Picks the job with the least remaining_CPU in its current burst, not its total remaining
     * work. Ties go to the earliest in the queue.
     */
    private Job find_first_SRPT_job_in_ready_queue(){
        long min_remaining_CPU = -1;
        Job picked_job = null;

        for(Job j : ready_queue){
            if(min_remaining_CPU == -1 || j.remaining_CPU < min_remaining_CPU){
                picked_job = j;
                min_remaining_CPU = picked_job.remaining_CPU;
            }
        }
        return picked_job;
    }




    // Scheduling

    // The public algorithm names map onto the internal schedulers in a shuffled order
    private void schedule() throws SimulatorException {
        // Unknown names throw here, on the first tick.
        switch(scheduling_algorithm){
            case "ALG3": schedule_FCFS();break;
            case "ALG5": schedule_nonpreemptive_priority();break;
            case "ALG1": schedule_preemptive_priority();break;
            case "ALG2": schedule_nonpreemptive_SRPT();break;
            case "ALG8": schedule_preemptive_SRPT();break;
            case "ALG7": schedule_round_robin(2);break;
            case "ALG6": schedule_round_robin(3);break;
            case "ALG4": schedule_round_robin(10);break;
            default: throw new SimulatorException("Unknown scheduling algorithm " + scheduling_algorithm);
        }
    }


    private void schedule_FCFS(){
        // If no job is running and the ready queue has jobs, 
        // then pick the first and dispatch it on the CPU
        if(running_job == null && ready_queue.size() != 0){
            // Non-preemptive: the head of the queue is served in arrival or return order.
            Job to_dispatch = ready_queue.remove(0);
            dispatch_job(to_dispatch);
        }
    }

    private void schedule_nonpreemptive_priority(){
        // If no job is running and the ready queue has jobs, 
        // then pick the first highest-priority job available
        // and dispatch it on the CPU
        if(running_job == null && ready_queue.size() != 0){
            Job picked_job = find_first_highest_priority_job_in_ready_queue();

            // Remove it from the ready queue
            ready_queue.remove(picked_job);

            // Dispatch it on the CPU
            dispatch_job(picked_job);
        }
    }


    private void schedule_preemptive_priority(){
        // If the ready queue is empty, there's nothing to be done
        if(ready_queue.size() == 0)
            return ;

        // If there is a running job and there is a job
        // with higher priority in the ready queue, then
        // stop the running job and add it back to the ready queue
        if(running_job != null){
            for(Job j : ready_queue){
                // Only a strictly lower number preempts, so equal priorities never displace the
                // running job.
                if(j.priority < running_job.priority){
                    // The preempted job goes to the tail. Because a strictly better job exists, it
                    // cannot be picked straight back.
                    ready_queue.add(running_job);
                    running_job = null;
                    break;
                }
            }
        }


        // If there is still a running job, then we're done
        if(running_job != null)
            return ;


        Job picked_job = find_first_highest_priority_job_in_ready_queue();

        // Remove it from the ready queue
        ready_queue.remove(picked_job);

        // Dispatch it on the CPU
        dispatch_job(picked_job);
    }


    private void schedule_nonpreemptive_SRPT(){
        // If no job is running and the ready queue has jobs,
        // then pick the job with smallest remaining time
        // and dispatch it on the CPU
        if(running_job == null && ready_queue.size() != 0){
            Job picked_job = find_first_SRPT_job_in_ready_queue();

            // Remove it from the ready queue
            ready_queue.remove(picked_job);

            // Dispatch it on the CPU
            dispatch_job(picked_job);
        }
    }


    private void schedule_preemptive_SRPT(){
        // If the ready queue is empty, there's nothing to be done
        if(ready_queue.size() == 0)
            return ;

        // If there is a running job and there is a job
        // with smaller remaining time in the ready queue, then
        // stop the running job and add it back to the ready queue
        if(running_job != null){
            for(Job j : ready_queue){
                // Compares against the running job's remaining_CPU before this tick runs. Equal
                // values do not preempt.
                if(j.remaining_CPU < running_job.remaining_CPU){
                    ready_queue.add(running_job);
                    running_job = null;
                    break;
                }
            }
        }


        // If there is still a running job, then we're done
        if(running_job != null)
            return ;


        Job picked_job = find_first_SRPT_job_in_ready_queue();

        // Remove it from the ready queue
        ready_queue.remove(picked_job);

        // Dispatch it on the CPU
        dispatch_job(picked_job);
    }


    /**
     * With an empty ready queue, a job past its quantum keeps the CPU. Its counter keeps growing,
     * so it yields on the first tick another job is ready.
     */
    private void schedule_round_robin(int quantum) {
        // If the ready queue is empty, there's nothing to be done
        if(ready_queue.size() == 0)
            return ;

        // If there is a running job that has exhausted its
        // quantum, then put it in the ready queue
        if(running_job != null && running_job.CPU_usage_since_last_dispatch >= quantum){
            // For example, with quantum 2 a job dispatched at tick 0 runs ticks 0 and 1, and at
            // tick 2 goes to the tail while the head is dispatched.
            ready_queue.add(running_job);
            running_job = null;
        }


        // If there is still a running job, then we're done
        if(running_job != null)
            return ;


        Job picked_job = ready_queue.remove(0);

        // Remove it from the ready queue
        ready_queue.remove(picked_job);

        // Dispatch it on the CPU
        dispatch_job(picked_job);
    }
}
