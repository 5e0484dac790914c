import obvilia.*;

/** Runs the task whose JSON settings are the first argument and prints its events. */
public class Example {
    public static void main(String[] args) throws Exception {
        Task task = Obvilia.startTask(args[0]);
        for (String event = task.nextEvent(); !task.isDone(); event = task.nextEvent()) {
            System.out.println(event);
        }
        System.exit(0);
    }
}
