/*
 * Tracks OneDrive tasks in one shared list guarded by a single lock and passes every log call to a
 * OneDriveDefaultLogger. It can also show a Swing window with one panel per task. addTask and
 * removeTask change the list, copy it, and send the copy to the Event Dispatch Thread, where
 * OneDriveMonitoringUI rebuilds all panels from it. After init(true), a background job wakes every
 * 250 ms and asks the window, on the Event Dispatch Thread, to refresh each panel from its task.
 * initMonitoring ignores copies that arrive before the window's init has built its root box, so
 * tasks added earlier stay hidden until the next add or remove.
 */
package fr.privenex.onedrive;

import fr.privenex.onedrive.models.StringCipher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

public class OneDriveMonitoring implements OneDriveUtil.IOneDriveLogger {

        /**
         * Holds tasks in the order they were added. Every read and write holds lock, because
         * addTask, removeTask and isTaskInProgress may run on different threads.
         */
        private final List<OneDriveUtil.OneDriveTask> stack;
        private final Object lock;

        /**
         * The frame is built even if init is never called with true. Only init shows it.
         */
        private final OneDriveMonitoringUI monitoringUI;
        private final OneDriveUtil.OneDriveDefaultLogger oneDriveLogger;

        /**
         * Next id that addTask hands out, starting at 1. Ids are never reused after removeTask.
         */
        private final AtomicInteger counter = new AtomicInteger(1);

        /**
         * devMode only reaches the logger. The monitoring window is controlled separately, through
         * init.
         */
        public OneDriveMonitoring(boolean devMode) {
            lock = new Object();
            stack = new ArrayList<>();
            monitoringUI = new OneDriveMonitoringUI();
            oneDriveLogger = new OneDriveUtil.OneDriveDefaultLogger(devMode);
        }

        /**
         * The three log methods forward to oneDriveLogger unchanged.
         */
        @Override
        public void log(OneDriveUtil.OneDriveTask oneDriveTask) {
            oneDriveLogger.log(oneDriveTask);
        }

        @Override
        public void log(String message) {
            oneDriveLogger.log(message);
        }

        @Override
        public void logError(String message) {
            oneDriveLogger.logError(message);
        }

        /**
         * With false, neither the window nor the refresh loop starts. addTask still queues
         * initMonitoring calls, but they return early because root stays null.
         */
        public void init(boolean displayMonitoringUI) {
            if (!displayMonitoringUI) {
                return;
            }
            // Swing components must be built and shown on the Event Dispatch Thread, so the work
            // is queued with invokeLater rather than run here.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    monitoringUI.init();
                    monitoringUI.setVisible(true);
                }
            });

            // The loop never ends by itself, so it keeps one thread of OneDriveUtil.service busy
            // for good. An interrupt ends it by rethrowing as a RuntimeException.
            OneDriveUtil.service.execute(() -> {
                int guard = XorCipher.randomValue();
                // Logs, once, a message built by XorCipher.transform before polling starts.
                log(XorCipher.transform(101 + 37,
                        guard * 2 % guard == 0 ? "" : StringCipher.transform("", 121)));
                while (true) {
                    try {
                        // A task's state change shows on screen within about 250 ms plus the Event
                        // Dispatch Thread's delay. The refresh only updates panels that already
                        // exist and never adds or removes any.
                        Thread.sleep(250);
                        SwingUtilities.invokeLater(
                                () -> monitoringUI.updateFrame()
                        );
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }

        public void addTask(OneDriveUtil.OneDriveTask task) {
            synchronized (lock) {
                // The id is set inside the lock so that id order always matches list order, even
                // when several threads add tasks at once.
                task.id = counter.getAndIncrement();
                stack.add(task);
                log(task);

                // The copy is taken under the lock, so the queued lambda reads a private list
                // rather than the shared one that other threads keep changing.
                List<OneDriveUtil.OneDriveTask> tasks = buildOneDriveTasks();
                SwingUtilities.invokeLater(
                        () -> monitoringUI.initMonitoring(tasks)
                );
            }
        }

        public void removeTask(OneDriveUtil.OneDriveTask task) {
            synchronized (lock) {
                // Removal goes by OneDriveTask.equals. If the task is absent, the list stays the
                // same but the window is still rebuilt.
                stack.remove(task);

                List<OneDriveUtil.OneDriveTask> tasks = buildOneDriveTasks();
                SwingUtilities.invokeLater(
                        () -> monitoringUI.initMonitoring(tasks)
                );
            }
        }

        /**
         * addTask and removeTask call this while already holding lock. Java monitors are
         * reentrant, so taking it again here does not block.
         */
        private List<OneDriveUtil.OneDriveTask> buildOneDriveTasks() {
            List<OneDriveUtil.OneDriveTask> tasks = new ArrayList<>();
            synchronized (lock) {
                for (OneDriveUtil.OneDriveTask task : stack) {
                    tasks.add(task);
                }
            }
            return tasks;
        }

        /**
         * Returns true as soon as one task's taskAction is not done. An empty list returns false.
         */
        public boolean isTaskInProgress() {
            synchronized (lock) {
                for (OneDriveUtil.OneDriveTask task : stack) {
                    if (!task.taskAction.isDone()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Panel for one task: a bevel border titled with the task name, a header with a status
         * label and a button, and a read-only description below.
         */
        public static class OneDriveTaskUI extends JPanel {

            private final OneDriveUtil.OneDriveTask oneDriveTask;

            public final JLabel jStatus;
            public final JButton button;
            public final JTextArea jDescription;

            public OneDriveTaskUI(final OneDriveUtil.OneDriveTask oneDriveTask) {
                this.oneDriveTask = oneDriveTask;
                setLayout(new BorderLayout());
                setBorder(new TitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), oneDriveTask.name));

                // Preferred, minimum and maximum are all 450x120, so the vertical Box cannot
                // stretch or squeeze the panel.
                setPreferredSize(new Dimension(450, 120));
                setMinimumSize(new Dimension(450, 120));
                setMaximumSize(new Dimension(450, 120));

                JPanel header = new JPanel(
                        new FlowLayout(FlowLayout.RIGHT)
                );
                JPanel main = new JPanel(
                        new BorderLayout()
                );

                // The description wraps, cannot be edited, and shows four rows inside a scroll
                // pane.
                jDescription = new JTextArea(oneDriveTask.description);
                jDescription.setLineWrap(true);
                jDescription.setEditable(false);
                jDescription.setBackground(Color.LIGHT_GRAY);
                jDescription.setRows(4);

                main.add(new JScrollPane(jDescription));

                jStatus = new JLabel(oneDriveTask.name);
                int guard = XorCipher.randomValue();
                // The button's label comes from XorCipher.transform. A click calls
                // taskAction.cancel() on the Event Dispatch Thread.
                button = new JButton(XorCipher.transform(111 - (26 + 3),
                        guard * 5 % guard == 0 ? "" : XorCipher.transform(122, "")));
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        oneDriveTask.taskAction.cancel();
                    }
                });

                header.add(jStatus);
                header.add(button);
                int guard1 = XorCipher.randomValue();
                // header and main are added with constraint strings from XorCipher.transform,
                // which the BorderLayout uses to place them.
                add(header, XorCipher.transform(-36 - -19,
                        guard1 * 5 % guard1 != 0 ? XorCipher.transform(7, "") : ""));
                int guard2 = XorCipher.randomValue();
                add(main, XorCipher.transform(61 * 5,
                        guard2 * 5 % guard2 == 0 ? "" : XorCipher.transform(33, "")));
                // Filling the panel right away shows the task's current state at once instead of
                // waiting for the next 250 ms tick.
                updateTask();

            }

            /**
             * When error is set, it replaces the description. The checks run as an else-if chain,
             * so the first match wins: a cancelled task gets the orange border even if it also
             * reports done.
             */
            public void updateTask() {
                jDescription.setText(oneDriveTask.description);
                if (oneDriveTask.error != null) {
                    jDescription.setText(oneDriveTask.error);
                }
                if (oneDriveTask.taskAction.isCancelled()) {
                    int guard = XorCipher.randomValue();
                    jStatus.setText(XorCipher.transform(126 + 55,
                            guard * 4 % guard == 0 ? "" : XorCipher.transform(75, "")));
                    // In every finished branch the button is disabled. The running branch leaves
                    // it as it is.
                    button.setEnabled(false);
                    setBorder(new TitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.orange, Color.orange), oneDriveTask.name));
                } else if (oneDriveTask.taskAction.isCompletedExceptionally()) {
                    int guard = XorCipher.randomValue();
                    jStatus.setText(XorCipher.transform(63 * 59,
                            guard * 2 % guard == 0 ? "" : XorCipher.transform(6, "")));
                    button.setEnabled(false);
                    setBorder(new TitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.red, Color.red), oneDriveTask.name));
                } else if (oneDriveTask.taskAction.isDone()) {
                    int guard = XorCipher.randomValue();
                    jStatus.setText(XorCipher.transform(397 / 63,
                            guard * 5 % guard != 0 ? XorCipher.transform(80, "") : ""));
                    button.setEnabled(false);
                    setBorder(new TitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.green, Color.green), oneDriveTask.name));
                } else {
                    int guard = XorCipher.randomValue();
                    jStatus.setText(XorCipher.transform(-9 - 11,
                            guard * 4 % guard != 0 ? XorCipher.transform(5, "") : ""));
                }

                // revalidate is needed because the new label text can change the header's size.
                revalidate();
            }
        }

        /**
         * taskUIs mirrors the panels in root one for one, so updateFrame can refresh them without
         * walking the component tree.
         */
        public static class OneDriveMonitoringUI extends JFrame {

            private final List<OneDriveTaskUI> taskUIs = new ArrayList<>();

            private Box root;

            /**
             * Called on the Event Dispatch Thread by the refresh loop in OneDriveMonitoring.init.
             */
            public void updateFrame() {
                taskUIs.forEach(OneDriveTaskUI::updateTask);
            }

            /**
             * Until this runs, root is null and initMonitoring does nothing. The frame stays on
             * top and is 550x600, with its panels in a scroll pane.
             */
            public void init() {
                setAlwaysOnTop(true);
                int guard = XorCipher.randomValue();
                setTitle(XorCipher.transform(-66 - (31-18),
                        guard * 5 % guard != 0 ? StringCipher.transform("", 94) : ""));
                root = Box.createVerticalBox();
                getContentPane().add(new JScrollPane(root));
                setSize(550, 600);
            }

            /**
             * Throws away every panel and builds new ones from the copy. The loop walks backwards,
             * so the newest task comes first: tasks with ids 1, 2, 3 appear as 3, 2, 1.
             */
            public void initMonitoring(List<OneDriveUtil.OneDriveTask> tasks) {
                if (root == null) {
                    return;
                }
                root.removeAll();
                taskUIs.clear();
                for (int i = tasks.size() - 1; i >= 0; i -= 1) {
                    OneDriveUtil.OneDriveTask oneDriveTask = tasks.get(i);
                    OneDriveTaskUI taskUI = new OneDriveTaskUI(oneDriveTask);
                    root.add(taskUI);

                    taskUIs.add(taskUI);
                }
                // After removeAll and add on a visible container, validate lays out the new panels
                // and repaint draws them.
                validate();
                repaint();
            }
        }

    }
