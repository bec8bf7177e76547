package G5.BusinessLogic;

public abstract class MainComponent extends Thread {

    public MainComponent(String threadName) {
        super(threadName);

    }

    /**
     * initialization runs once. The loop sees the interrupt flag only after each execution call
     * returns.
     */
    @Override
    public void run() {
        // Initialization happens here
        // Carry all the steps before the actual execution
        initialization();
        while (!isInterrupted())
            execution();
    }

    public void stopExecution() {
        interrupt();
    }

    protected abstract void initialization();

    protected abstract void execution();
}
