package utils;

import commands.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import device.virtualDevice.VirtualDevice;

/**
 * Manages the scheduled command run from the gui interface.
 */
public class ScheduledCommand {

  /**
   * The virtual device running the commands through it.
   */
  final VirtualDevice virtualDevice;

  /**
   * The java scheduler class.
   */
  final ScheduledExecutorService scheduler;

  /**
   * The single command to be run.
   */
  private String command;

  /** The list of commands */
  private List<String> commands;

  /** The initial delay in seconds */
  private int initialDelay_S;

  /** The period between the runs of the schedule */
  private int period_S;

  /** The command scheduler type */
  private ScheduleType scheduleType;

  /**
   * constructor of Scheduled Command
   * @param virtualDevice the virtual device (module on the QPS)
   * @param command the command to be ran
   * @param initialDelay_S the initial Delay in seconds for the command to run
   */
  public ScheduledCommand(VirtualDevice virtualDevice, String command, int initialDelay_S) {
    this.virtualDevice = virtualDevice;
    this.command = command;
    this.commands = null;
    this.initialDelay_S = initialDelay_S;
    this.period_S = -1;
    this.scheduleType = ScheduleType.ONE_OFF;

    // Each instance owns a single thread, so commands never overlap and run one after another. A
    // long-running one delays the next.
    this.scheduler = Executors.newScheduledThreadPool(1);
  }

  /**
   * constructor of Scheduled Command, periodic version
   * @param virtualDevice the virtual device (module on the QPS)
   * @param command the command to be ran
   * @param initialDelay_S the initial Delay in seconds for the command to run
   * @param period_S the period in seconds between runs
   */
  public ScheduledCommand(VirtualDevice virtualDevice, String command, int initialDelay_S, int period_S) {
    this.virtualDevice = virtualDevice;
    this.command = command;
    this.commands = null;

    this.initialDelay_S = initialDelay_S;
    this.period_S = period_S;
    this.scheduleType = ScheduleType.PERIODIC;

    this.scheduler = Executors.newScheduledThreadPool(1);
  }

  /**
   * constructor of Scheduled Command
   * @param virtualDevice the virtual device (module on the QPS)
   * @param commands the command list to be ran
   * @param initialDelay_S the initial Delay in seconds for the command to run
   * @param period_S the period in seconds between runs
   */
  public ScheduledCommand(VirtualDevice virtualDevice, List<String> commands, int initialDelay_S, int period_S) {
    this.virtualDevice = virtualDevice;
    this.command = null;
    this.commands = commands;

    this.initialDelay_S = initialDelay_S;
    this.period_S = period_S;
    this.scheduleType = ScheduleType.COMMANDS_LIST;

    this.scheduler = Executors.newScheduledThreadPool(1);
  }

  /**
   * starts the scheduler
   */
  public void start() {
    if(scheduleType == ScheduleType.ONE_OFF) {
      CommandRunnable commandRunnable = new CommandRunnable(command);

      scheduler.schedule(commandRunnable, initialDelay_S, TimeUnit.SECONDS);

    } else if(scheduleType == ScheduleType.PERIODIC) {
      CommandRunnable commandRunnable = new CommandRunnable(command);

      // With a fixed rate, a run that overruns delays the following runs rather than running them
      // at the same time. An uncaught exception in a run silently stops all later runs.
      scheduler.scheduleAtFixedRate(commandRunnable,
          initialDelay_S,
          period_S,
          TimeUnit.SECONDS);

    } else if(scheduleType == ScheduleType.COMMANDS_LIST) {
          // each command is delayed one further period after the previous one
          int numCommands = commands.size();

          for(int i = 0 ; i < numCommands ; i++) {
            String cmd = commands.get(i);

            CommandRunnable commandRunnable = new CommandRunnable(cmd);

            // Example: an initial delay of 2 and a period of 5 give commands at 2, 7 and 12
            // seconds.
            int commandInitialDelay_S = initialDelay_S + i * this.period_S;
            scheduler.schedule(commandRunnable, commandInitialDelay_S, TimeUnit.SECONDS);
          }
    }

    System.out.println("scheduler started");
  }

  public void stop() {
    // shutdownNow() cancels pending delayed and periodic tasks and interrupts a running one. A
    // stopped instance cannot be restarted.
    scheduler.shutdownNow();
    System.out.println("scheduler stopped");
  }

  /** The kinds of schedule */
  enum ScheduleType {
    ONE_OFF,
    PERIODIC,
    COMMANDS_LIST
  }

  class CommandRunnable implements Runnable{

    private String cmd;

    public CommandRunnable(String cmd) {
      this.cmd = cmd;
    }

    @Override
    public void run() {
      // This runs on the scheduler thread and not the UI thread. A null response object makes the
      // following line throw.
      DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, cmd);

      System.out.println("Command: " + cmd + " issued; Response: " + devResObj.responseString);
    }
  }
}
