/*
 * Runs a one-on-one fighting game on a fixed 320x240 canvas. run drives a loop that advances game
 * time, updates a three-level state machine and consumes the last queued key, then asks for a
 * repaint and waits until paint has drawn the frame. The state array holds the screen, its
 * sub-state and a sub-step, and setState and resetState do the entry and exit work for each,
 * including loading and unloading assets. Fight logic rolls enemy blocks, counters and attacks
 * from per-level moveData rows. Nearly all state is static and shared by the loop thread and
 * paint, which synchronize on the canvas, and settings and progress persist as one five-byte
 * record.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The single instance is both the Runnable for the game thread and the paint target. Its monitor
 * is what run, paint and hideNotify lock on, and wait and notifyAll on it hand each frame between
 * the loop thread and the paint call.
 */
public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Only records the owner and clears the pause flag; nothing happens until run is started on a
     * thread, which also makes this canvas the current display.
     */
    public MainCanvas(Midlet midlet) {
        owner = midlet;
        paused = false;
    }

    /**
     * Initialises timing and input, reads the saved record, picks the level, shows the logo
     * screen, then loops until running is cleared. Each pass computes this frame's game-time
     * delta, applies pause and slow motion, updates the current screen, handles the last queued
     * press and release, then waits for paint to draw the frame. On exit it saves and destroys the
     * MIDlet.
     */
    public final void run() {
        frameReady = true;
        running = true;
        // Game time starts at zero. timeFromStartup counts advanced game time and pauseTimeout the
        // wall time withheld from it, so both together plus startupTimestamp track the wall clock.
        currentTime = 0L;
        pauseTimeout = 0L;
        timeFromStartup = 0L;
        startupTimestamp = System.currentTimeMillis();
        // This value acts as the "no key queued" marker: keyPressed and keyReleased overwrite it,
        // and the loop puts it back after consuming a key.
        nMainLastQueuedReleasedKey = -2147483409;
        nMainLastQueuedKey = -2147483409;
        setFullScreenMode(true);
        Display.getDisplay(owner).setCurrent(this);

        RecordStore store = null;
        try {
            // A missing store is created empty, so a first launch keeps the field defaults. Only
            // the first record is read, in the byte order saveProgress writes: sound, vibration,
            // progress, tutorial seen, bonus flag.
            store = RecordStore.openRecordStore("db_nvka_save", true);
            if (store.getNumRecords() > 0) {
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                byte[] buf = re.nextRecord();
                SoundManager.setEnabled(buf[0] != 0);
                vibrationEnabled = buf[1] != 0;
                // progress is used as an index into levelOrder right after this; saveProgress only
                // writes values already kept below levelOrder's length of six.
                progress = buf[2];
                seenEnding = buf[3] != 0;
                bonusUnlocked = buf[4] != 0;
            }
        } catch (RecordStoreException e) {
            // Ignore storage errors during initialization
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e2) {
                    // Ignore close errors
                }
            }
        }
        // levelOrder maps the progress count to a level number for loadLevel; for example progress
        // 2 selects level 6.
        currentLevel = levelOrder[progress];
        // Entering screen 1 loads the first logo image and stamps stateTimestamps[0], which the
        // logo timer measures from.
        setState(0, (byte) 1);

        while (running) {
            // Holding the canvas monitor for the whole update keeps paint, which is synchronized
            // on the same object, from drawing a half-updated state.
            synchronized (this) {
                // The delta is wall time since startup minus everything already accounted for. For
                // example, with 1000 ms elapsed, 900 ms of game time and 60 ms of pause booked,
                // this frame's delta is 40 ms.
                currentTime = System.currentTimeMillis() - startupTimestamp - timeFromStartup - pauseTimeout;

                if (paused) {
                    // While paused the whole delta is booked as pause time, so timeFromStartup
                    // stands still and every timer based on it freezes.
                    pauseTimeout += currentTime;
                } else {
                    if (gameSpeed != 100) {
                        long ct = currentTime;
                        // With gameSpeed 50, a 40 ms frame advances game time by 20 ms. The other
                        // 20 ms go to pauseTimeout, so the next delta does not pick them up again.
                        // A frame too short to advance game time leaves its delta to the next one.
                        currentTime = Assets.percent((int) currentTime, gameSpeed);
                        if (currentTime > 0) {
                            pauseTimeout += ct - currentTime;
                        }
                    }

                    // Only the scaled delta reaches game time, which every animation, round timer
                    // and state stamp reads.
                    timeFromStartup += currentTime;
                }

                // popup is the pause menu with panels[1] inside. Throughout this class dialog
                // state 3 is the one that accepts keys and state 1 is treated as closed. The panel
                // is driven with timeFromStartup plus pauseTimeout, a clock that keeps moving
                // while game time is frozen, so menus still animate when paused.
                if (popup != null) {
                    if (popup.getState() == 3) {
                        panels[1].update(timeFromStartup + pauseTimeout);
                    } else if (popup.getState() == 1 && paused && (dialog == null || dialog.getState() == 1)) {
                        paused = false;
                        setSound(SoundManager.isEnabled());
                    }
                }

                // A type 4 dialog is the options dialog that hosts panels[2], so its panel needs
                // the same pause-proof clock.
                if (dialog != null && dialog.getState() != 1 && dialog.getType() == 4) {
                    panels[2].update(timeFromStartup + pauseTimeout);
                }

                // The switch is labelled so nested cases can leave the whole update with break
                // update. Screens are 1 logo, 2 startup loading, 4 main menu, 5 fight, 6 level
                // loading and 7 sound prompt; entering 3 makes setState clear running.
                update: switch (state[0]) {
                case 1:
                    // state[1] doubles as a step counter here. The first frame only marks the
                    // step, so the logo is painted once before the two-second timer is checked.
                    if (state[STATE_OFFSET] == 0) {
                        state[STATE_OFFSET] = 1;
                        break;
                    }
                    // With the bound at one, the first logo is also the last, so two seconds of
                    // game time after entering this screen the loading screen follows.
                    if (timeFromStartup - stateTimestamps[0] > 2000L) {
                        if (++logoIndex >= 1) {
                            setState(0, (byte) 2);
                            break;
                        }

                        stateTimestamps[0] = timeFromStartup;
                        loadLogo();
                    }
                    break;

                case 2:
                    // Loading runs in steps, one per frame, with state[1] holding the percentage
                    // that paint draws as a progress bar. Each step breaks out so the bar is
                    // repainted between the slow loads. The font comes first because later text
                    // measuring depends on it.
                    if (state[STATE_OFFSET] < 10) {
                        Assets.loadObjects(LBL_FONT_OBJ);
                        Assets.setImage(LBL_FONT_OBJ, LBL_FONT_PNG, Assets.loadImage(LBL_FONT_PNG));
                        Assets.font = Assets.getSheet(LBL_FONT_OBJ, LBL_FONT_PNG);
                        Assets.prepareFont();
                        state[STATE_OFFSET] = 10;
                        break;
                    }

                    if (state[STATE_OFFSET] < 35) {
                        Assets.loadTexts(LBL_TEXTS_STR + ".str");
                        Assets.loadObjects(LBL_IMG_OBJ);
                        state[STATE_OFFSET] = 35;
                        break;
                    }

                    if (state[STATE_OFFSET] < 60) {
                        Assets.setImage(LBL_IMG_OBJ, LBL_MENU_PNG, Assets.loadImage(LBL_MENU_PNG));
                        state[STATE_OFFSET] = 60;
                        break;
                    }

                    if (state[STATE_OFFSET] < 80) {
                        // enemyY puts the bottom of interface frame 42 at the screen bottom and
                        // then moves it 10 px lower. handBaseY starts at 70 percent of the 240 px
                        // height, 168, and the +10 and -20 below leave it at 158.
                        image = Assets.getSheet(LBL_IMG_OBJ, LBL_INTERFACE_PNG);
                        Assets.font = Assets.getSheet(LBL_FONT_OBJ, LBL_FONT_PNG);
                        enemyX = Assets.percent(nMainFrameWidth, 50);
                        enemyY = nMainFrameHeight - image.frames[42].height;
                        handBaseY = Assets.percent(nMainFrameHeight, 70);
                        enemyY += 10;
                        handBaseY += 10;
                        handBaseY -= 20;
                        Assets.loadAnimation("menu.anm2");
                        state[STATE_OFFSET] = 80;
                        break;
                    }

                    if (state[STATE_OFFSET] < 100) {
                        Assets.startAnimation("1", "menu.anm2", timeFromStartup);
                        Assets.startAnimation("2", "menu.anm2", timeFromStartup);
                        menuImage = Assets.getSheet(LBL_IMG_OBJ, LBL_MENU_PNG);
                        // The pause popup is built here once and reused. panels[1] is centred
                        // vertically in a rectangle the size of the dialog.
                        popup = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(34), Assets.getText(35), 0);
                        popup.setType((byte) 1);
                        Rect rect = new Rect(0, (nMainFrameHeight - popup.getHeight()) >> 1, popup.getWidth(), popup.getHeight());
                        panels[1] = new Panel(getMenuItems((byte) 1), getMenuIds((byte) 1), rect, (byte) 2, 0, 1, 300, 3, menuImage, timeFromStartup);

                        // If the dialog is taller than its panel needs, the dialog shrinks to the
                        // panel height and the panel is rebuilt so it stays centred for the new
                        // height.
                        if (popup.getHeight() > panels[1].getHeight()) {
                            popup.setHeight(panels[1].getHeight());
                            Rect rect2 = new Rect(0, (nMainFrameHeight - popup.getHeight()) >> 1, popup.getWidth(), popup.getHeight());
                            panels[1] = new Panel(getMenuItems((byte) 1), getMenuIds((byte) 1), rect2, (byte) 2, 0, 1, 300, 3, menuImage, timeFromStartup);
                        }

                        // A negative speed in px per second, 35 percent of 320 or -112, by which
                        // paint slides the round banner leftwards in sub-state 8.
                        introOffset = -Assets.percent(nMainFrameWidth, 35);
                        // The width of a four-digit timer string is measured once so the round
                        // timer stays centred in its frame.
                        timerWidth = Assets.textWidth("00:00", 0);

                        state[STATE_OFFSET] = 100;
                        break;
                    }

                    // Loading completes only after at least two seconds on this screen. Sounds are
                    // registered in sfxNames order, so play(n) elsewhere refers to the nth name;
                    // only the first gets -1 as its last argument.
                    if (state[STATE_OFFSET] == 100 && timeFromStartup - stateTimestamps[0] >= 2000L) {
                        SoundManager.allocate(sfxNames.length);
                        for (int i = 0; i < sfxNames.length; ++i) {
                            SoundManager.load(sfxNames[i], 0, i == 0 ? -1 : 1);
                        }

                        // After startup the sound prompt on screen 7 comes before the main menu.
                        setState(0, (byte) 7);
                    }
                    break;

                // Main menu. The menu panel animates, and sub-states 17 to 23 are dialogs opened
                // by setState that are resolved here once they report state 1. Yes/no dialogs give
                // result 1 for the left soft key and 2 for the right.
                case 4:
                    panels[0].update(timeFromStartup);
                    switch (state[1]) {
                    case 17:
                        if (dialog.getState() == 1) {
                            // Confirming a new game over saved progress resets it to the first
                            // level before the level loads.
                            if (dialog.getResult() == 1) {
                                progress = 0;
                                setState(0, (byte) 6);
                            } else {
                                setState(1, (byte) 0);
                            }
                        }
                        break;

                    // Offered when there is no progress and the tutorial has not been seen: yes
                    // starts the tutorial at its step 0, no marks it seen so the question is not
                    // asked again. Either way a level loads.
                    case 18:
                        if (dialog.getState() == 1) {
                            if (dialog.getResult() == 1) {
                                inChallenge = true;
                                challengeStep = 0;
                            } else {
                                seenEnding = true;
                            }

                            setState(0, (byte) 6);
                        }
                        break;

                    // The options (20) and information (21) dialogs just drop back to the idle
                    // menu.
                    case 20:
                        if (dialog.getState() == 1) {
                            dialog = null;
                            setState(1, (byte) 0);
                        }
                        break;

                    case 21:
                        if (dialog.getState() == 1) {
                            dialog = null;
                            setState(1, (byte) 0);
                        }
                        break;

                    case 22:
                        if (dialog.getState() == 1) {
                            // state[2] tracks this dialog's flow: 0 or 6 while the offer is shown,
                            // 7 once the failure notice is up.
                            switch (state[2]) {
                            case 0:
                            case 6:
                                // Result 2 declines and returns to the menu. Otherwise a request
                                // is sent; on success the bonusUnlocked flag is cleared and saved,
                                // and re-entering screen 4 rebuilds the menu without the bonus
                                // item, while on failure a notice dialog replaces the offer.
                                if (dialog.getResult() == 2) {
                                    dialog = null;
                                    ready = true;
                                    setState(1, (byte) 0);
                                } else {
                                    SmsRequest sms = new SmsRequest("%DEMO_SMS_NUM%", "%DEMO_SMS_CODE%");
                                    boolean success = sms.send();
                                    dialog = null;
                                    if (success) {
                                        bonusUnlocked = false;
                                        saveProgress();
                                        setState(0, (byte) 4);
                                    } else {
                                        setState(2, (byte) 7);
                                        dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(31), Assets.getText(35), 0);
                                        dialog.setText(Assets.getText(50), 0);
                                        dialog.setButtons(true, true);
                                        dialog.setType((byte) 3);
                                        dialog.show(timeFromStartup + pauseTimeout);
                                    }
                                }
                                break;

                            case 7:
                                if (dialog.getState() == 1) {
                                    dialog = null;
                                    ready = true;
                                    setState(1, (byte) 0);
                                }
                                break;

                            default:
                                break;
                            }
                        }
                        break;

                    // Confirming exit enters screen 3, which makes setState clear running, so the
                    // loop ends, saves and destroys the app.
                    case 23:
                        if (dialog.getState() == 1) {
                            if (dialog.getResult() == 1) {
                                setState(0, (byte) 3);
                            } else {
                                setState(1, (byte) 0);
                            }
                        }
                        break;

                    default:
                        break;
                    }
                    break;

                // Fight screen. Each frame it animates the power gauge, checks the tutorial or the
                // round time limit, acts on sub-states whose animation has finished (ready),
                // follows enemy moves that have finished (moveDone), runs the minigames and the
                // special combo, and last lets the enemy choose a move.
                case 5:
                    if (gauge != gaugeTo) {
                        // The gauge animates linearly at gaugeStep units per second from gaugeFrom.
                        // For example, with a step of 38 and 500 ms elapsed, it moves 19 units.
                        // The value is clamped so it never overshoots gaugeTo.
                        gauge = gaugeFrom + gaugeStep * (int) (timeFromStartup - gaugeAnimStart) / 1000;
                        if ((gaugeStep > 0 && gauge > gaugeTo) || (gaugeStep < 0 && gauge < gaugeTo)) {
                            gauge = gaugeTo;
                        }

                        // Dropping the cached bar image forces drawBottomBar to rebuild it at the
                        // new gauge width.
                        gaugeBar = null;
                    }

                    // In the tutorial updateChallenge takes the place of the time limit, and a
                    // true result ends this frame's fight update. Outside it, more than 120 s of
                    // round time while idle (sub-state 0) turns into the time-out sub-state 13.
                    if (inChallenge) {
                        if (updateChallenge()) {
                            break;
                        }
                    } else if (state[STATE_OFFSET] == 0 && timeFromStartup - stageStartTime > DUEL_TIME_LIMIT) {
                        resetState(1);
                        setState(1, (byte) 13);
                        break;
                    }

                    // ready is set by paint when the current sub-state's animation ends, or by a
                    // key release for blocking. This table chains finished sub-states: intro movie
                    // 15 to round banner 8, 8 to box animation 12, 12 to 14, 14 to idle 0,
                    // minigame intro 10 to the balance minigame 9, and time-out 13 to the next
                    // round or the lost dialog.
                    if (ready) {
                        switch (state[1]) {
                        case 0:
                        case 7:
                            break;

                        case 8:
                            setState(1, (byte) 12);
                            break update;

                        // Balance minigame over. Success restores player health by how many times
                        // it has hit zero (difficulty 1 gives 75, 2 gives 40, 3 gives 25) and
                        // resumes the round through sub-state 12; failure loses the fight.
                        case 9:
                            if (counterHit) {
                                switch (difficulty) {
                                case 1:
                                    playerHealth = Assets.percent(100, 75);
                                    break;
                                case 2:
                                    playerHealth = Assets.percent(100, 40);
                                    break;
                                case 3:
                                    playerHealth = Assets.percent(100, 25);
                                    break;
                                default:
                                    break;
                                }

                                // Nulling a cached bar image makes drawStatusBars or drawBottomBar
                                // rebuild it at the new width on the next paint.
                                playerHpBar = null;
                                setState(1, (byte) 12);
                                break update;
                            }
                            setState(1, (byte) 19);
                            break update;

                        case 10:
                            setState(1, (byte) 9);
                            break update;

                        case 12:
                            setState(1, (byte) 14);
                            break update;

                        case 13:
                            // comboCount counts time-outs in this fight and numbers the round
                            // banner; the third time-out loses the fight.
                            if (++comboCount >= 3) {
                                setState(1, (byte) 19);
                                break update;
                            }
                            setState(1, (byte) 8);
                            break update;

                        case 14:
                            setState(1, (byte) 0);
                            break update;

                        // After the intro movie the first round banner starts along with sound 0.
                        case 15:
                            setState(1, (byte) 8);
                            SoundManager.play(0);
                            break update;

                        // Enemy knocked out. While bonusUnlocked is set, the fight returns to the
                        // menu and reopens the bonus dialog. Otherwise progress moves on; past the
                        // last entry of levelOrder it is held at the final index and a closing
                        // message shows instead of a new level. For example progress 5 becomes 6,
                        // equals the length, and goes back to 5.
                        case 16:
                            if (bonusUnlocked) {
                                setState(0, (byte) 4);
                                setState(1, (byte) 22);
                                break update;
                            }

                            if (++progress == levelOrder.length) {
                                --progress;
                                setState(0, (byte) 4);
                                dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(31), null, 0);
                                dialog.setText(Assets.getText(42), 0);
                                dialog.setButtons(true, true);
                                dialog.setType((byte) 3);
                                dialog.show(timeFromStartup + pauseTimeout);
                                break update;
                            }

                            // Progress is saved before the next level loads, so leaving mid-fight
                            // resumes at this level.
                            saveProgress();
                            currentLevel = levelOrder[progress];
                            setState(0, (byte) 6);
                            break update;

                        // Any other finished sub-state (block, punch, player hit) is recorded as
                        // the last action for the punch cooldown in setState and returns to idle,
                        // unless a punch found the enemy at zero health and tryCounter has already
                        // moved to another sub-state.
                        default:
                            lastAction = state[1];
                            lastActionTime = timeFromStartup;

                            switch (state[1]) {
                            case 2:
                            case 3:
                                if (tryCounter()) {
                                    break update;
                                }
                                break;
                            default:
                                break;
                            }

                            setState(1, (byte) 0);
                            break;
                        }
                    }

                    // moveDone is set by drawMove when the enemy animation ends. A finished enemy
                    // attack (5 to 8) either knocks the player down or returns to idle; the
                    // blocking sub-state 1 is left alone so a held block continues.
                    if (currentMove != 1 && moveDone) {
                        lastAction = state[1];
                        lastActionTime = timeFromStartup;

                        switch (currentMove) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            // Health at zero counts a knockdown in difficulty. The fourth one
                            // loses the fight; the others start the balance minigame through its
                            // intro sub-state 10.
                            if (playerHealth == 0) {
                                ready = true;
                                if (++difficulty > 3) {
                                    setState(1, (byte) 19);
                                    break update;
                                }

                                setState(1, (byte) 10);
                                break update;
                            }

                            if (state[1] != 1) {
                                setState(1, (byte) 0);
                            }

                            startMove((byte) 1);
                            break;

                        // Moves 14 to 17 belong to the knockdown sequence, which sub-state 11
                        // advances itself.
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            break;

                        default:
                            startMove((byte) 1);
                            break;
                        }
                    }

                    // Lost dialog: once dismissed, the same level reloads from its first round
                    // with the counters cleared. setState paused the game when it opened this
                    // dialog, and the loop unpauses it after the dialog closes.
                    if (state[1] == 19) {
                        if (dialog.getState() == 1) {
                            dialog = null;
                            ready = true;
                            comboCount = 0;
                            difficulty = 0;
                            loadLevel(currentLevel);
                            setState(1, (byte) 8);
                        }
                        break;
                    }

                    // Knockdown sequence. Each finished enemy move advances state[2], whose entry
                    // in setState starts the next move (14, 15, 16, 17). Step 3 is the sweep that
                    // paint runs and that decides knockout or recovery; after step 4 the round
                    // resumes through box animations 12 and 14.
                    if (state[1] == 11) {
                        switch (state[2]) {
                        case 1:
                            if (moveDone) {
                                setState(2, (byte) 2);
                            }
                            break;

                        case 2:
                            if (moveDone) {
                                setState(2, (byte) 3);
                            }
                            break;

                        case 3:
                            if (moveDone) {
                                setState(2, (byte) 4);
                            }
                            break;

                        case 4:
                            if (moveDone) {
                                startMove((byte) 1);
                                ready = true;
                                setState(1, (byte) 12);
                            }
                            break;

                        default:
                            break;
                        }
                        break;
                    }

                    // Balance minigame. It fails after 10 s of game time or once the marker leaves
                    // the screen, and succeeds when the marker stays in the target for over a
                    // second.
                    if (state[1] == 9) {
                        int prevFrame = frameIndexA - 1;
                        long pt;
                        if ((pt = timeFromStartup - stateTimestamps[1]) > 10000L) {
                            ready = true;
                            counterHit = false;
                            break;
                        }

                        // frameIndexA starts at 1, so prevFrame is the last whole second shown and
                        // the frames change once per new second. For example at 2300 ms, second 2
                        // gives frames 3 and 13.
                        if (pt / 1000L > prevFrame) {
                            int second = (int) (pt / 1000L);
                            frameIndexA = second + 1;
                            frameIndexB = second + 11;
                            frameA = minigameImage.frames[frameIndexA];
                            frameB = minigameImage.frames[frameIndexB];
                        }

                        long pt2 = timeFromStartup - swayStart;
                        swayVelocity = swayStartVelocity + swayAcceleration * pt2 / 1000L;
                        // The position integrates a constant swayAcceleration from the state at
                        // the last key press. swayStartOffset is the offset and swayStartVelocity
                        // the velocity at that moment. Units are thousandths of a pixel. For
                        // example, with start velocity 0, acceleration 60 and 1000 ms, the offset
                        // moves 30000, which is 30 px.
                        int sx;
                        // swayOffset is kept in thousandths of a pixel
                        if ((sx = (int) ((swayOffset = swayStartOffset + swayStartVelocity * pt2 + swayAcceleration * pt2 * pt2 / 1000L / 2L) / 1000L)) + frameA.width / 2 >= 0
                                && sx - frameA.width / 2 <= nMainFrameWidth) {
                            // The target is within 13 px of x 160, the screen centre. lastOkTime
                            // records the moment of entry, so leaving and re-entering restarts the
                            // one-second hold.
                            boolean inside = Math.abs(sx - 160) < 13;
                            if (inTarget && !inside) {
                                inTarget = false;
                            } else if (!inTarget && inside) {
                                lastOkTime = timeFromStartup;
                                inTarget = true;
                            }

                            if (inTarget && timeFromStartup - lastOkTime > 1000L) {
                                ready = true;
                                counterHit = true;
                            }
                            break;
                        }
                        // The marker has left the screen, which counts as failure.
                        ready = true;
                        counterHit = false;
                        break;
                    }

                    // Special combo, which runs at half game speed. Every 450 ms of game time,
                    // once the previous hand animation has finished and the enemy still has
                    // health, the next attack in attackSequence plays; stepping past the end
                    // returns to idle.
                    if (state[1] == 7) {
                        if (ready && timeFromStartup - lastActionTime > 450L && !tryCounter()) {
                            if (++sequenceIndex == attackSequence.length) {
                                setState(1, (byte) 0);
                                startMove((byte) 1);
                                break;
                            }

                            // Attack codes 0 and 1 are the side-1 left and right punches and 2 and
                            // 3 the side-2 ones, matching the moveData row indices read here.
                            int[] move = moveData[attackSequence[sequenceIndex]];
                            ready = false;
                            lastActionTime = timeFromStartup;

                            switch (attackSequence[sequenceIndex]) {
                            case 0:
                                lastAction = 2;
                                side = 1;
                                Assets.startAnimation("4", "hands.anm2", timeFromStartup);
                                // Only a three-attack combo can be blocked, and only on its first
                                // hit: a roll below attackChance makes the enemy block, and the
                                // sequence shrinks to that one attack so the combo ends on the
                                // next step.
                                if (sequenceIndex == 0 && attackSequence.length == 3) {
                                    if (Assets.random(100) < attackChance) {
                                        startMove((byte) 9);
                                        attackSequence = new byte[1];
                                        attackSequence[0] = 0;
                                    }
                                    break;
                                }
                                // Unblocked, the enemy reacts with a hit move, which costs it 5
                                // health in startMove.
                                startMove((byte) 2);
                                break;

                            case 1:
                                lastAction = 3;
                                side = 1;
                                Assets.startAnimation("3", "hands.anm2", timeFromStartup);
                                if (sequenceIndex == 0 && attackSequence.length == 3) {
                                    if (Assets.random(100) < attackChance) {
                                        startMove((byte) 10);
                                        attackSequence = new byte[1];
                                        attackSequence[0] = 1;
                                    }
                                    break;
                                }
                                startMove((byte) 3);
                                break;

                            case 2:
                                lastAction = 2;
                                side = 2;
                                Assets.startAnimation("7", "hands.anm2", timeFromStartup);
                                if (sequenceIndex == 0 && attackSequence.length == 3) {
                                    if (Assets.random(100) < attackChance) {
                                        startMove((byte) 11);
                                        attackSequence = new byte[1];
                                        attackSequence[0] = 2;
                                    }
                                    break;
                                }
                                startMove((byte) 4);
                                break;

                            case 3:
                                lastAction = 3;
                                side = 2;
                                Assets.startAnimation("8", "hands.anm2", timeFromStartup);
                                if (sequenceIndex == 0 && attackSequence.length == 3) {
                                    if (Assets.random(100) < attackChance) {
                                        startMove((byte) 12);
                                        attackSequence = new byte[1];
                                        attackSequence[0] = 3;
                                    }
                                    break;
                                }
                                startMove((byte) 4);
                                break;

                            default:
                                break;
                            }

                            // skipRolls keeps combo hits from queuing counters. Slot 2 plays the
                            // row's hit effect and slot 1 its block effect for a blocked attack;
                            // the row's timed effects still apply when its index 10 matches.
                            if (attackSequence.length != 1) {
                                playMove(move, (byte) 2, 0, true);
                                break;
                            }
                            playMove(move, (byte) 1, 0, true);
                        }
                        break;
                    }

                    // The enemy does not act during the intro movie.
                    if (state[1] != 15) {
                        if (timedEffects != null) {
                            for (int i = 0; i < timedEffects.length; i += 6) {
                                // Each 6-int effect expires seconds after
                                // timedEffectsStart, taking the seconds from index 4. On
                                // expiry its delta is subtracted back out of moveData. The move
                                // index is then set to -1 so it is reverted only once.
                                if (timedEffects[i] >= 0 && timeFromStartup - timedEffectsStart > timedEffects[i + 4] * 1000) {
                                    moveData[timedEffects[i]][timedEffects[i + 1]] -= timedEffects[i + 2];
                                    timedEffects[i] = -1;
                                }
                            }
                        }

                        // While the player is busy with the special, a banner, minigame, animation
                        // or dialog, the enemy's idle and taunt timers are pushed forward so it
                        // cannot strike the moment play resumes.
                        switch (state[1]) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 16:
                        case 19:
                            idleSince = lastSwitchTime = timeFromStartup;
                            break;

                        default:
                            // The enemy chooses a move only while idle (1) or blocking (9 to 12).
                            switch (currentMove) {
                            case 1:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                // The taunt, move 18, plays every specialAttackInterval ms of
                                // play; -1, set by the tutorial, disables it. While the taunt
                                // runs, a player punch is never blocked.
                                if (specialAttackInterval > 0 && timeFromStartup - lastSwitchTime > specialAttackInterval && currentMove != 18) {
                                    startMove((byte) 18);
                                    lastSwitchTime = timeFromStartup;
                                    break;
                                }

                                // A counter queued by playMove fires at once from idle, but from a
                                // block only after the block has run for 300 ms.
                                if (nextMove >= 0) {
                                    switch (currentMove) {
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                        if (timeFromStartup - moveStartTime >= 300L) {
                                            startMove(mapDirection(nextMove));
                                            nextMove = -1;
                                            idleSince = timeFromStartup;
                                        }
                                        break;

                                    default:
                                        startMove(mapDirection(nextMove));
                                        nextMove = -1;
                                        idleSince = timeFromStartup;
                                        break;
                                    }
                                }

                                // After idleBetweenMoves ms without action the enemy tries each of
                                // the four rows once, starting after the last row used so rows
                                // take turns, and takes the first whose index 3 chance roll
                                // passes. A row with 0 at index 3 is never chosen. Index 4 below 0
                                // means a plain attack in that row's direction.
                                if (nextMove < 0 && timeFromStartup - idleSince > idleBetweenMoves) {
                                    int move = lastMoveIndex + 1;
                                    for (int i = 0; i < 4; ++i) {
                                        if (move >= 4) {
                                            move = 0;
                                        }

                                        int[] m;
                                        if ((m = moveData[move])[3] != 0 && Assets.random(100) < m[3]) {
                                            if (m[4] < 0) {
                                                startMove(mapDirection(move));
                                            } else {
                                                animName = hitEffectNames[m[4]];
                                                startMove((byte) 13);
                                            }

                                            idleSince = timeFromStartup;
                                            lastMoveIndex = move;
                                            break;
                                        }

                                        ++move;
                                    }
                                }
                                break;

                            default:
                                break;
                            }
                            break;
                        }
                    }
                    break;

                case 6:
                    // Level loading, in percentage steps like startup loading. The first step
                    // measures the fixed interface texts for the status and bottom bars.
                    if (state[STATE_OFFSET] < 20) {
                        gauge = 0;
                        gaugeBar = null;
                        difficulty = 0;
                        titleTextWidth = Assets.textWidth(Assets.getText(33), 0);
                        hintTextWidth = Assets.textWidth(Assets.getText(32), 0);

                        // A text is pre-rendered to an image only when it fits its interface
                        // frame. Otherwise the image stays null and the draw code falls back to
                        // drawTextInRect, which handles overflow. gaugeBar is nulled above,
                        // so this render at hintTextWidth only seeds it until drawBottomBar
                        // rebuilds it.
                        if ((headerTextWidth = Assets.textWidth(Assets.getText(30), 0)) <= image.frames[5].width) {
                            headerImage = Assets.renderText(Assets.getText(30), 863488, 0);
                        }

                        if (titleTextWidth <= image.frames[9].width) {
                            titleImage = Assets.renderText(Assets.getText(33), 863488, 0);
                        }

                        if (hintTextWidth <= image.frames[12].width) {
                            gaugeBar = Assets.renderText(Assets.getText(33), 863488, 0);
                        }

                        // Hand and effect sheets load here; their animations follow in later
                        // steps.
                        Assets.setImage(LBL_IMG_OBJ, LBL_HANDS_PNG, Assets.loadImage(LBL_HANDS_PNG));
                        Assets.setImage(LBL_IMG_OBJ, LBL_BOOM_PNG, Assets.loadImage(LBL_BOOM_PNG));

                        state[STATE_OFFSET] = 20;
                        break;
                    }

                    if (state[STATE_OFFSET] < 40) {
                        Assets.setImage(LBL_IMG_OBJ, LBL_MINIGAME_PNG, Assets.loadImage(LBL_MINIGAME_PNG));
                        Assets.setImage(LBL_IMG_OBJ, LBL_123_PNG, Assets.loadImage(LBL_123_PNG));
                        state[STATE_OFFSET] = 40;
                        break;
                    }

                    if (state[STATE_OFFSET] < 60) {
                        Assets.setImage(LBL_IMG_OBJ, LBL_KO_PNG, Assets.loadImage(LBL_KO_PNG));
                        Assets.loadObjects(LBL_GIRL_OBJ);
                        Assets.loadAnimation("ro.anm2");
                        Assets.setImage(LBL_GIRL_OBJ, LBL_GIRL_PNG, Assets.loadImage(LBL_GIRL_PNG));
                        Assets.loadAnimation("boom.anm2");
                        Assets.loadAnimation("minigame.anm2");
                        state[STATE_OFFSET] = 60;
                        break;
                    }

                    if (state[STATE_OFFSET] < 80) {
                        Assets.loadAnimation("box.anm2");
                        Assets.loadAnimation("ko.anm2");
                        Assets.loadAnimation("hands.anm2");
                        Assets.loadMovie(LBL_VS_MOV_2);
                        state[STATE_OFFSET] = 80;
                        break;
                    }

                    if (state[STATE_OFFSET] < 100) {
                        Assets.setImage(LBL_IMG_OBJ, LBL_INTERFACE_PNG, Assets.loadImage(LBL_INTERFACE_PNG));
                        minigameImage = Assets.getSheet(LBL_IMG_OBJ, LBL_MINIGAME_PNG);
                        side = 1;
                        stepOffsets = new int[4];
                        // The gauge frame is split into four equal steps; a 200 px frame gives
                        // offsets 50, 100, 150 and 200, which drawBottomBar compares with the bar
                        // width.
                        Rect rect = image.frames[32];
                        int width = rect.width / stepOffsets.length;
                        for (int i = 1; i <= 4; ++i) {
                            stepOffsets[i - 1] = i * width;
                        }

                        lastAction = -1;
                        lastActionTime = -1L;
                        ready = false;
                        moveDone = false;

                        // These are pairs of interface frame ids, unlit then lit, for each of the
                        // 4 gauge steps, as indexed by drawBottomBar.
                        buttonIds = new short[8];
                        buttonIds[0] = 37;
                        buttonIds[1] = 41;
                        buttonIds[2] = 34;
                        buttonIds[3] = 38;
                        buttonIds[4] = 35;
                        buttonIds[5] = 39;
                        buttonIds[6] = 36;
                        buttonIds[7] = 40;

                        comboCount = 0;
                        // Sweep speed for the knockdown sequence: 70 percent of 320, 224 px per
                        // second.
                        moveSpeed = Assets.percent(nMainFrameWidth, 70);

                        // loadLevel needs the interface sheet and the values above; it sets the
                        // enemy files, tuning and the ring background.
                        currentLevel = levelOrder[progress];
                        loadLevel(currentLevel);

                        // Impact positions are read once from the last frame of each hand punch
                        // animation, as the kick zone's offset from the locator. Left-hand
                        // animations are drawn from x 0, so the offset is the x; right-hand ones
                        // are drawn from the right edge, so the width is added. y is relative to
                        // handBaseY.
                        String anim = "4";
                        AnimInfo ai = Assets.getAnim("hands.anm2", anim, false);
                        int frame = ai.frameCount / Assets.frameTime;
                        int kick = Assets.getObjectId("hands.anm2", anim, OBJ_ZONE_KICK, false);
                        int locator = Assets.getObjectId("hands.anm2", anim, OBJ_LBL_LOCATOR, false);
                        // Assets.interpolate leaves its value in Assets.result, so each result
                        // must be read before the next call.
                        Assets.interpolate(ai.data, ai.data, locator, locator, 0, frame, 0, Assets.interpolation);
                        int bx0 = Assets.result;
                        Assets.interpolate(ai.data, ai.data, locator, locator, 1, frame, 0, Assets.interpolation);
                        int by0 = Assets.result;
                        Assets.interpolate(ai.data, ai.data, kick, kick, 0, frame, 0, Assets.interpolation);
                        leftKickDx = Assets.result - bx0;
                        Assets.interpolate(ai.data, ai.data, kick, kick, 1, frame, 0, Assets.interpolation);
                        leftKickY = handBaseY + Assets.result - by0;

                        anim = "3";
                        ai = Assets.getAnim("hands.anm2", anim, false);
                        frame = ai.frameCount / Assets.frameTime;
                        kick = Assets.getObjectId("hands.anm2", anim, OBJ_ZONE_KICK, false);
                        locator = Assets.getObjectId("hands.anm2", anim, OBJ_LBL_LOCATOR, false);
                        Assets.interpolate(ai.data, ai.data, locator, locator, 0, frame, 0, Assets.interpolation);
                        int bx1 = Assets.result;
                        Assets.interpolate(ai.data, ai.data, locator, locator, 1, frame, 0, Assets.interpolation);
                        int by1 = Assets.result;
                        Assets.interpolate(ai.data, ai.data, kick, kick, 0, frame, 0, Assets.interpolation);
                        rightKickDx = nMainFrameWidth + Assets.result - bx1;
                        Assets.interpolate(ai.data, ai.data, kick, kick, 1, frame, 0, Assets.interpolation);
                        rightKickY = handBaseY + Assets.result - by1;

                        // The side-2 punches 7 and 8 give the positions drawMove uses for impacts
                        // while side is 2.
                        anim = "7";
                        ai = Assets.getAnim("hands.anm2", anim, false);
                        frame = ai.frameCount / Assets.frameTime;
                        kick = Assets.getObjectId("hands.anm2", anim, OBJ_ZONE_KICK, false);
                        locator = Assets.getObjectId("hands.anm2", anim, OBJ_LBL_LOCATOR, false);
                        Assets.interpolate(ai.data, ai.data, locator, locator, 0, frame, 0, Assets.interpolation);
                        int bx2 = Assets.result;
                        Assets.interpolate(ai.data, ai.data, locator, locator, 1, frame, 0, Assets.interpolation);
                        int by2 = Assets.result;
                        Assets.interpolate(ai.data, ai.data, kick, kick, 0, frame, 0, Assets.interpolation);
                        leftBlockDx = Assets.result - bx2;
                        Assets.interpolate(ai.data, ai.data, kick, kick, 1, frame, 0, Assets.interpolation);
                        leftBlockY = handBaseY + Assets.result - by2;

                        anim = "8";
                        ai = Assets.getAnim("hands.anm2", anim, false);
                        frame = ai.frameCount / Assets.frameTime;
                        kick = Assets.getObjectId("hands.anm2", anim, OBJ_ZONE_KICK, false);
                        locator = Assets.getObjectId("hands.anm2", anim, OBJ_LBL_LOCATOR, false);
                        Assets.interpolate(ai.data, ai.data, locator, locator, 0, frame, 0, Assets.interpolation);
                        int bx3 = Assets.result;
                        Assets.interpolate(ai.data, ai.data, locator, locator, 1, frame, 0, Assets.interpolation);
                        int by3 = Assets.result;
                        Assets.interpolate(ai.data, ai.data, kick, kick, 0, frame, 0, Assets.interpolation);
                        rightBlockDx = nMainFrameWidth + Assets.result - bx3;
                        Assets.interpolate(ai.data, ai.data, kick, kick, 1, frame, 0, Assets.interpolation);
                        rightBlockY = handBaseY + Assets.result - by3;

                        // Health, bars and gauge start full or empty for the new level.
                        enemyHp = 100;
                        playerHealth = 100;
                        enemyHpBar = null;
                        playerHpBar = null;
                        gaugeTo = 0;
                        gauge = 0;
                        gaugeBar = null;

                        state[STATE_OFFSET] = 100;
                        break;
                    }

                    // Two seconds after entering this screen the fight begins: the tutorial sets
                    // up its first step, otherwise the intro movie plays.
                    if (state[STATE_OFFSET] == 100 && timeFromStartup - stateTimestamps[0] >= 2000L) {
                        setState(0, (byte) 5);
                        if (inChallenge) {
                            updateChallenge();
                            break;
                        }
                        setState(1, (byte) 15);
                    }
                    break;

                // Sound prompt: only the panel animation is updated here; its keys are handled
                // below.
                case 7:
                    panels[3].update(timeFromStartup);
                    break;

                default:
                    break;
                }

                // Only the latest key pressed since the previous frame is processed. An open pause
                // popup takes it first, then an open dialog, then the screen. mapKey gives 1 up, 6
                // down, 2 left, 5 right, 8 fire, 9 left soft key or *, 10 right soft key or #.
                keys: {
                    if (nMainLastQueuedKey != -2147483409) {
                        int key = mapKey(nMainLastQueuedKey);
                        nMainLastQueuedKey = -2147483409;
                        if (key == 0) {
                            break keys;
                        }

                        // While the popup is animating, neither closed nor open, keys are dropped.
                        if (popup != null && popup.getState() != 1) {
                            if (popup.getState() == 3) {
                                switch (key) {
                                case 1:
                                    panels[1].move((byte) 2, timeFromStartup + pauseTimeout);
                                    break;

                                case 6:
                                    panels[1].move((byte) 1, timeFromStartup + pauseTimeout);
                                    break;

                                case 8:
                                case 9:
                                    handleButton(panels[1]);
                                    break;

                                case 10:
                                    popup.hide(timeFromStartup + pauseTimeout);
                                    break;

                                default:
                                    break;
                                }
                            }
                        } else if (dialog != null && dialog.getState() != 1) {
                            if (dialog.getState() == 3) {
                                // Dialog type 2 scrolls text, type 3 asks yes or no, type 4 holds
                                // the options panel; any other type closes on any key.
                                switch (dialog.getType()) {
                                case 2:
                                    switch (key) {
                                    case 1:
                                        dialog.scrollUp();
                                        break;

                                    case 6:
                                        dialog.scrollDown();
                                        break;

                                    case 9:
                                        dialog.hide(timeFromStartup + pauseTimeout);
                                        break;

                                    case 10:
                                        if (dialog.canClose()) {
                                            dialog.hide(timeFromStartup + pauseTimeout);
                                        }
                                        break;

                                    default:
                                        break;
                                    }
                                    break;

                                case 3:
                                    switch (key) {
                                    case 9:
                                        dialog.setResult((byte) 1);
                                        dialog.hide(timeFromStartup + pauseTimeout);
                                        break;

                                    case 10:
                                        dialog.setResult((byte) 2);
                                        dialog.hide(timeFromStartup + pauseTimeout);
                                        break;

                                    default:
                                        break;
                                    }
                                    break;

                                case 4:
                                    switch (key) {
                                    case 1:
                                        panels[2].move((byte) 2, timeFromStartup + pauseTimeout);
                                        break;

                                    case 6:
                                        panels[2].move((byte) 1, timeFromStartup + pauseTimeout);
                                        break;

                                    case 8:
                                    case 9:
                                        handleButton(panels[2]);
                                        break;

                                    case 10:
                                        dialog.hide(timeFromStartup + pauseTimeout);
                                        break;

                                    default:
                                        break;
                                    }
                                    break;

                                default:
                                    dialog.hide(timeFromStartup + pauseTimeout);
                                    break;
                                }
                            }
                        } else {
                            // The left soft key pauses. In the fight it opens the pause popup
                            // through hideNotify; on screen 6 hideNotify keeps the game running.
                            // Either way the key goes no further.
                            if (key == 9 && popup != null && popup.getState() == 1) {
                                switch (state[0]) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 7:
                                    break;

                                default:
                                    hideNotify();
                                    break keys;
                                }
                            }

                            switch (state[0]) {
                            case 4:
                                switch (state[1]) {
                                case 0:
                                    Panel panel = panels[0];
                                    switch (key) {
                                    case 1:
                                    case 2:
                                        panel.move((byte) 2, timeFromStartup);
                                        break;

                                    case 5:
                                    case 6:
                                        panel.move((byte) 1, timeFromStartup);
                                        break;

                                    case 8:
                                    case 9:
                                        handleButton(panel);
                                        break;

                                    default:
                                        break;
                                    }
                                    break;

                                default:
                                    break;
                                }
                                break;

                            // Fight controls: up and down switch sides only from idle, left and
                            // right punch, fire blocks, the right soft key starts the special. In
                            // the tutorial each control works only at its step: punches at step 0
                            // and, at step 1, only on side 2; up at step 2, down at steps 1 and 2;
                            // block at step 2; special at step 3.
                            case 5:
                                switch (state[1]) {
                                case 8:
                                    break;

                                case 9:
                                    // In the balance minigame each press restarts the motion from
                                    // the current offset and velocity with acceleration -60 or
                                    // +60.
                                    if (2 == key) {
                                        swayStart = timeFromStartup;
                                        swayStartVelocity = swayVelocity;
                                        swayAcceleration = -60L;
                                        swayStartOffset = swayOffset;
                                        break;
                                    }
                                    if (5 == key) {
                                        swayStart = timeFromStartup;
                                        swayStartVelocity = swayVelocity;
                                        swayAcceleration = 60L;
                                        swayStartOffset = swayOffset;
                                    }
                                    break;

                                // Fire skips the first box animation and goes to the second.
                                case 12:
                                    if (8 == key) {
                                        resetState(1);
                                        setState(1, (byte) 14);
                                    }
                                    break;

                                default:
                                    switch (key) {
                                    case 1:
                                        if (state[1] == 0 && side != 1) {
                                            if (inChallenge) {
                                                switch (challengeStep) {
                                                case 2:
                                                    side = 1;
                                                    break;
                                                default:
                                                    break;
                                                }
                                            } else {
                                                side = 1;
                                            }
                                        }
                                        break;

                                    case 2:
                                        if (inChallenge) {
                                            if (challengeStep == 0 || (challengeStep == 1 && side == 2)) {
                                                setState(1, (byte) 2);
                                            }
                                        } else {
                                            setState(1, (byte) 2);
                                        }
                                        break;

                                    case 5:
                                        if (inChallenge) {
                                            if (challengeStep == 0 || (challengeStep == 1 && side == 2)) {
                                                setState(1, (byte) 3);
                                            }
                                        } else {
                                            setState(1, (byte) 3);
                                        }
                                        break;

                                    case 6:
                                        if (state[1] == 0 && side != 2) {
                                            if (inChallenge) {
                                                switch (challengeStep) {
                                                case 1:
                                                case 2:
                                                    side = 2;
                                                    break;
                                                default:
                                                    break;
                                                }
                                            } else {
                                                side = 2;
                                            }
                                        }
                                        break;

                                    case 8:
                                        if (inChallenge) {
                                            switch (challengeStep) {
                                            case 2:
                                                setState(1, (byte) 1);
                                                break;
                                            default:
                                                break;
                                            }
                                        } else {
                                            setState(1, (byte) 1);
                                        }
                                        break;

                                    case 10:
                                        if (inChallenge) {
                                            if (challengeStep == 3) {
                                                setState(1, (byte) 7);
                                            }
                                        } else {
                                            setState(1, (byte) 7);
                                        }
                                        break;

                                    default:
                                        break;
                                    }
                                    break;
                                }
                                break;

                            case 7:
                                switch (key) {
                                case 1:
                                    panels[3].move((byte) 2, timeFromStartup);
                                    break;

                                case 6:
                                    panels[3].move((byte) 1, timeFromStartup);
                                    break;

                                case 8:
                                case 9:
                                    // Item id 1 enables sound and id 2 disables it.
                                    setSound(panels[3].getSelected() == 1);
                                    setState(0, (byte) 4);
                                    break;

                                default:
                                    break;
                                }
                                break;

                            default:
                                break;
                            }
                        }
                    }
                }

                // A key release is how a block ends: it sets ready, which the finished-sub-state
                // table turns into idle. Releases are ignored while the pause popup is open.
                if (nMainLastQueuedReleasedKey != -2147483409) {
                    int key = mapKey(nMainLastQueuedReleasedKey);
                    nMainLastQueuedReleasedKey = -2147483409;

                    if (key != 0 && (popup == null || popup.getState() == 1)) {
                        switch (state[0]) {
                        case 5:
                            switch (state[1]) {
                            case 1:
                                ready = true;
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }

                // Marks a frame as pending; paint draws only while this is false and then sets it,
                // so each update is followed by one drawn frame.
                frameReady = false;
            }

            repaint();

            // The wait releases the monitor so paint can run. The loop resumes only after a paint
            // has completed, so the game does not advance while the canvas is not being painted.
            // An interrupt ends the loop.
            synchronized (this) {
                try {
                    while (!frameReady) {
                        wait(50L);
                    }
                } catch (Exception e) {
                    running = false;
                }
            }
        }

        // Settings and progress are written when the loop ends, before the MIDlet is destroyed.
        saveProgress();

        try {
            owner.destroyApp(true);
        } catch (Throwable t) {
            // Already closing, ignore exceptions during shutdown
        }
    }

    /**
     * Moves state level i (0 screen, 1 sub-state, 2 step) to val. In the fight, sub-state changes
     * first pass a guard that can refuse them; then levels from 2 down to i are reset, the entry
     * work for val runs, and the value and its game-time stamp are stored. Entry code still sees
     * level i as 0, the value resetState left.
     */
    private static final void setState(int i, byte val) {
        // Any change of screen stops sound; entry work may start another.
        if (i == 0 && val != state[0]) {
            SoundManager.stop();
        }

        switch (state[0]) {
        case 5:
            switch (i) {
            case 1:
                // While a non-idle sub-state is still running (ready false), only some changes may
                // interrupt it: a block from a punch, a hit (which a matching block reduces), or
                // the minigame states 9 to 11. Leaving the hit state 4 for idle always passes.
                if ((state[1] != 4 || val != 0) && state[1] != 0 && !ready) {
                    switch (val) {
                    case 1:
                        switch (state[1]) {
                        case 2:
                        case 3:
                            break;

                        default:
                            return;
                        }
                        break;

                    case 4:
                        // Blocking on side 1 against enemy moves 5 and 6, or on side 2 against 7
                        // and 8, keeps the block and costs a third of damage; with damage 14 that
                        // is 4. The tutorial takes no damage.
                        if (side == 1 && state[1] == 1) {
                            switch (currentMove) {
                            case 5:
                            case 6:
                                if (!inChallenge) {
                                    if ((playerHealth -= damage / 3) <= 0) {
                                        playerHealth = 0;
                                    }
                                    playerHpBar = null;
                                }
                                return;

                            default:
                                break;
                            }
                            break;
                        }

                        if (side == 2 && state[1] == 1) {
                            switch (currentMove) {
                            case 7:
                            case 8:
                                if (!inChallenge) {
                                    if ((playerHealth -= damage / 3) <= 0) {
                                        playerHealth = 0;
                                    }
                                    playerHpBar = null;
                                }
                                return;

                            default:
                                break;
                            }
                        }
                        break;

                    case 9:
                    case 10:
                    case 11:
                        break;

                    default:
                        return;
                    }
                }

                // Punches are refused while hit or in the knockdown sequence, and within 100 ms of
                // the previous punch.
                switch (val) {
                case 2:
                case 3:
                    switch (state[1]) {
                    case 4:
                    case 11:
                        return;
                    default:
                        break;
                    }

                    switch (lastAction) {
                    case 2:
                    case 3:
                        if (timeFromStartup - lastActionTime < 100L) {
                            return;
                        }
                        break;
                    default:
                        break;
                    }
                    break;

                case 7:
                    // The special (7) needs the power gauge at 25 or more.
                    if (gauge < 25) {
                        return;
                    }
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }

        // Deeper levels are reset first so their exit work runs before that of the level being
        // changed.
        for (int j = 2; j >= i; --j) {
            resetState(j);
        }

        switch (i) {
        case 0:
            switch (val) {
            // Screen entry work.
            case 1:
                logoIndex = 0;
                loadLogo();
                break;

            case 3:
                running = false;
                break;

            // The menu panel is rebuilt on every entry so its items follow the current progress
            // and bonus flag. The cover image takes the logo slot and sound 0 starts.
            case 4:
                int panelWidth = Assets.percent(nMainFrameWidth, 80);
                Rect rect3 = new Rect((nMainFrameWidth - panelWidth) >> 1, Assets.percent(nMainFrameHeight, 85), panelWidth, Assets.fontHeights[0]);
                panels[0] = new Panel(getMenuItems((byte) 0), getMenuIds((byte) 0), rect3, (byte) 1, 0, 0, 300, 3, menuImage, timeFromStartup);
                inChallenge = false;
                logo = null;
                logo = Assets.loadImage(LBL_COVER_PNG);
                SoundManager.play(0);
                break;

            // Starting a fight plays enemy animation 1 and puts the enemy in its idle move.
            case 5:
                Assets.startAnimation("1", enemyAnimFile, timeFromStartup);
                resetRound();
                break;

            // The sound prompt panel fills the lower 35 percent of the screen.
            case 7:
                int itemHeight = Assets.percent(nMainFrameHeight, 65);
                Rect rect = new Rect(0, itemHeight, nMainFrameWidth, nMainFrameHeight - itemHeight);
                panels[3] = new Panel(getMenuItems((byte) 3), getMenuIds((byte) 3), rect, (byte) 2, 0, 3, 300, 3, menuImage, timeFromStartup);
                break;

            default:
                break;
            }
            break;

        case 1:
            // Menu sub-state entry opens the dialogs. The options dialog sizes panels[2] the same
            // way the pause popup sizes panels[1].
            switch (state[0]) {
            case 4:
                switch (val) {
                case 17:
                    dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(18), Assets.getText(19), 0);
                    dialog.setType((byte) 3);
                    dialog.setText(Assets.getText(43), 0);
                    dialog.setButtons(true, true);
                    dialog.show(timeFromStartup + pauseTimeout);
                    break;

                case 18:
                    dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(18), Assets.getText(19), 0);
                    dialog.setType((byte) 3);
                    dialog.setText(Assets.getText(44), 0);
                    dialog.setButtons(true, true);
                    dialog.show(timeFromStartup + pauseTimeout);
                    break;

                case 20:
                    dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(34), Assets.getText(35), 0);
                    Rect rect2 = new Rect(0, (nMainFrameHeight - dialog.getHeight()) >> 1, dialog.getWidth(), dialog.getHeight());
                    panels[2] = new Panel(getMenuItems((byte) 2), getMenuIds((byte) 2), rect2, (byte) 2, 0, 2, 300, 3, menuImage, timeFromStartup);
                    if (dialog.getHeight() > panels[2].getHeight()) {
                        dialog.setHeight(panels[2].getHeight());
                        Rect rect5 = new Rect(0, (nMainFrameHeight - dialog.getHeight()) >> 1, dialog.getWidth(), dialog.getHeight());
                        panels[2] = new Panel(getMenuItems((byte) 2), getMenuIds((byte) 2), rect5, (byte) 2, 0, 2, 300, 3, menuImage, timeFromStartup + pauseTimeout);
                    }
                    dialog.setType((byte) 4);
                    dialog.show(timeFromStartup + pauseTimeout);
                    break;

                case 21:
                    dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(31), Assets.getText(35), 0);
                    dialog.setText(Assets.getText(11), 0);
                    dialog.setButtons(true, true);
                    dialog.setType((byte) 2);
                    dialog.show(timeFromStartup + pauseTimeout);
                    break;

                case 22:
                    dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(18), Assets.getText(19), 0);
                    dialog.setType((byte) 3);
                    dialog.setText(Assets.getText(49), 0);
                    dialog.setButtons(true, true);
                    dialog.show(timeFromStartup + pauseTimeout);
                    break;

                case 23:
                    dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(18), Assets.getText(19), 0);
                    dialog.setText(Assets.getText(51), 0);
                    dialog.setButtons(true, true);
                    dialog.setType((byte) 3);
                    dialog.show(timeFromStartup + pauseTimeout);
                    break;

                default:
                    break;
                }
                break;

            // Fight sub-state entry work.
            case 5:
                switch (val) {
                case 0:
                    Assets.startAnimation("2", "hands.anm2", timeFromStartup);
                    Assets.startAnimation("5", "hands.anm2", timeFromStartup);
                    Assets.startAnimation("1", "hands.anm2", timeFromStartup);
                    Assets.startAnimation("6", "hands.anm2", timeFromStartup);
                    break;

                case 1:
                    if (side == 1) {
                        Assets.startAnimation("9", "hands.anm2", timeFromStartup);
                        Assets.startAnimation("10", "hands.anm2", timeFromStartup);
                        break;
                    }
                    Assets.startAnimation("11", "hands.anm2", timeFromStartup);
                    Assets.startAnimation("12", "hands.anm2", timeFromStartup);
                    break;

                // A punch from side 1 uses row 0 (left) or 1 (right), from side 2 row 2 or 3. With
                // row[0] at 75, a roll below 75 makes the enemy block; during the taunt it never
                // blocks. A block plays slot 1 and rolls the counter chance at index 6, a hit
                // plays slot 2 and rolls index 8.
                case 2:
                case 3:
                    boolean isLeft = val == 2;
                    int[] row;
                    int atkType;
                    byte slot;
                    int chanceIndex;

                    if (side == 1) {
                        row = moveData[isLeft ? 0 : 1];
                        if (currentMove != 18 && Assets.random(100) < row[0]) {
                            atkType = isLeft ? 9 : 10;
                            slot = 1;
                            chanceIndex = 6;
                        } else {
                            atkType = isLeft ? 2 : 3;
                            slot = 2;
                            chanceIndex = 8;
                        }
                    } else {
                        row = moveData[isLeft ? 2 : 3];
                        if (currentMove != 18 && Assets.random(100) < row[0]) {
                            atkType = isLeft ? 11 : 12;
                            slot = 1;
                            chanceIndex = 6;
                        } else {
                            atkType = 4;
                            slot = 2;
                            chanceIndex = 8;
                        }
                    }

                    startMove((byte) atkType);
                    playMove(row, slot, chanceIndex, false);

                    if (side == 1) {
                        Assets.startAnimation(val == 2 ? "4" : "3", "hands.anm2", timeFromStartup);
                        break;
                    }
                    Assets.startAnimation(val == 2 ? "7" : "8", "hands.anm2", timeFromStartup);
                    break;

                // Player hit: vibrates if enabled and subtracts damage, clamped at 0. lastAction
                // is cleared so the punch cooldown does not count from before the hit.
                case 4:
                    playerHpBar = null;
                    lastAction = -1;
                    lastActionTime = -1L;

                    if (vibrationEnabled) {
                        Display.getDisplay(owner).vibrate(200);
                    }

                    if (!inChallenge) {
                        if ((playerHealth -= damage) <= 0) {
                            playerHealth = 0;
                        }
                        playerHpBar = null;
                    }
                    break;

                // Special: the combo length is 2 plus percent of 4 by the gauge, so gauge 50 gives
                // 4 attacks and gauge 100 gives 6. The gauge drains to 0 and game speed halves
                // until the sub-state is left.
                case 7:
                    ready = true;
                    startMove((byte) 1);
                    attackSequence = new byte[2 + Assets.percent(4, Assets.percentOf(gauge, 100))];
                    sequenceIndex = -1;
                    startGaugeAnim(0);
                    // avoid repeating the previous one or two attacks
                    for (int j = 0; j < attackSequence.length; j++) {
                        // Index 0 is free, index 2 differs from both before it, and every other
                        // index differs only from its predecessor.
                        if (j != 1 && j <= 2) {
                            if (j == 2) {
                                do {
                                    attackSequence[j] = (byte) Assets.random(4);
                                } while (attackSequence[j] == attackSequence[j - 1] || attackSequence[j] == attackSequence[j - 2]);
                            } else {
                                attackSequence[j] = (byte) Assets.random(4);
                            }
                        } else {
                            do {
                                attackSequence[j] = (byte) Assets.random(4);
                            } while (attackSequence[j] == attackSequence[j - 1]);
                        }
                    }
                    gameSpeed = 50;
                    break;

                // Round banner: health, bars and gauge reset, and the ro.anm2 animation numbered
                // by round starts.
                case 8:
                    enemyHp = 100;
                    playerHealth = 100;
                    enemyHpBar = null;
                    playerHpBar = null;
                    gaugeTo = 0;
                    gauge = 0;
                    gaugeBar = null;
                    Assets.startAnimation("" + (comboCount + 1), "ro.anm2", timeFromStartup);
                    break;

                // Balance start: the marker sits at x 160 (160000 thousandths) at rest, and a
                // random sign of acceleration sets it drifting.
                case 9:
                    swayOffset = 160000L;
                    swayStartOffset = 160000L;
                    swayStart = timeFromStartup;
                    swayStartVelocity = 0L;
                    swayAcceleration = 0L;
                    swayVelocity = 0L;
                    swayAcceleration = Assets.random(1000) < 500 ? 60L : -60L;
                    break;

                // Minigame intro shows the first frame pair and its animations; paint sets ready
                // when animation 5 ends.
                case 10:
                    startMove((byte) 1);
                    inTarget = false;
                    frameIndexA = 1;
                    frameIndexB = 11;
                    frameA = minigameImage.frames[1];
                    frameB = minigameImage.frames[11];
                    Assets.startAnimation("5", "minigame.anm2", timeFromStartup);
                    Assets.startAnimation("2", "minigame.anm2", timeFromStartup);
                    Assets.startAnimation("1", "minigame.anm2", timeFromStartup);
                    break;

                // The knockdown sequence starts at step 1 with enemy move 14; state[2] is set
                // directly here, so step 1's entry work in setState is not needed.
                case 11:
                    state[2] = 1;
                    startMove((byte) 14);
                    break;

                case 12:
                    Assets.startAnimation("1", "box.anm2", timeFromStartup);
                    break;

                // Time-out: the gauge drains and the enemy returns to idle.
                case 13:
                    startMove((byte) 1);
                    Assets.startAnimation("4", "ro.anm2", timeFromStartup);
                    startGaugeAnim(0);
                    SoundManager.play(2);
                    break;

                case 14:
                    if (side == 1) {
                        Assets.startAnimation("2", "hands.anm2", timeFromStartup);
                        Assets.startAnimation("1", "hands.anm2", timeFromStartup);
                    } else {
                        Assets.startAnimation("5", "hands.anm2", timeFromStartup);
                        Assets.startAnimation("6", "hands.anm2", timeFromStartup);
                    }

                    Assets.startAnimation("2", "box.anm2", timeFromStartup);
                    break;

                case 15:
                    Assets.prepareMovie(enemyAnimKey);
                    Assets.startMovie(enemyAnimKey, timeFromStartup);
                    SoundManager.play(1);
                    break;

                case 16:
                    Assets.startAnimation("1", "ko.anm2", timeFromStartup);
                    SoundManager.play(3);
                    break;

                // Lost fight: the dialog opens with game time paused and sound 4.
                case 19:
                    dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(31), Assets.getText(35), 0);
                    dialog.setType((byte) 3);
                    dialog.setText(Assets.getText(45), 0);
                    dialog.setButtons(true, true);
                    dialog.show(timeFromStartup + pauseTimeout);
                    startMove((byte) 1);
                    paused = true;
                    SoundManager.play(4);
                    break;

                default:
                    break;
                }

                // Every fight sub-state starts not ready; paint or the key release sets it.
                ready = false;
                break;

            default:
                break;
            }
            break;

        // Knockdown steps start enemy moves 14 to 17; step 3 also resets the sweep frames and miss
        // count.
        case 2:
            if (state[0] == 5 && state[1] == 11) {
                switch (val) {
                case 1:
                    startMove((byte) 14);
                    break;

                case 2:
                    startMove((byte) 15);
                    break;

                case 3:
                    frameIndexA = 1;
                    frameIndexB = 11;
                    frameA = minigameImage.frames[frameIndexA];
                    frameB = minigameImage.frames[frameIndexB];
                    Assets.startAnimation("2", "minigame.anm2", timeFromStartup);
                    Assets.startAnimation("1", "minigame.anm2", timeFromStartup);
                    missCount = 0;
                    startMove((byte) 16);
                    lastHitTime = timeFromStartup;
                    break;

                case 4:
                    startMove((byte) 17);
                    break;

                default:
                    break;
                }
            }
            break;

        default:
            break;
        }

        state[i] = val;
        stateTimestamps[i] = timeFromStartup;
    }

    /**
     * Plays the hit effect stored in the given slot of a move row when it is non-negative. Unless
     * skipRolls, it may queue a counterattack using the chance at chanceIndex, but only when none
     * is queued. It applies the row's timed effects when index 10 equals slot - 1.
     */
    private static final void playMove(int[] row, byte slot, int chanceIndex, boolean skipRolls) {
        // row[slot] selects an entry of hitEffectNames, -1 meaning none; drawMove plays it over
        // the enemy's face once.
        if (row[slot] >= 0) {
            hitEffectDone = false;
            hitEffect = hitEffectNames[row[slot]];
            Assets.startAnimation(hitEffect, enemyAnimFile, timeFromStartup);
        }

        if (skipRolls) {
            return;
        }

        // A counter is queued only when none is waiting, by the row's chance at chanceIndex (6
        // after a block, 8 after a hit); the enemy AI later turns it into an attack.
        if (Assets.random(100) < row[chanceIndex] && nextMove < 0) {
            switch (chanceIndex) {
            case 6:
            case 8:
                // Resetting idleSince stops the idle AI from choosing another move ahead of the
                // counter.
                idleSince = timeFromStartup;
                // The row is matched by reference to find which attack slot it belongs to, so row
                // must be one of the moveData rows itself.
                if (row == moveData[0]) {
                    nextMove = 0;
                } else if (row == moveData[1]) {
                    nextMove = 1;
                } else if (row == moveData[2]) {
                    nextMove = 2;
                } else if (row == moveData[3]) {
                    nextMove = 3;
                }
                break;

            default:
                break;
            }
        }

        // Index 10 holds the slot, minus one, that triggers the row's timed effects: 0 on a block,
        // 1 on a hit. Slots passed are 1 or 2, so -1 matches neither. Effects already active are
        // reverted first so deltas never stack.
        if (row[10] == slot - 1) {
            clearEffects();
            timedEffects = new int[row[11] * 6];
            System.arraycopy(row, 12, timedEffects, 0, timedEffects.length);
            // each effect is 6 ints: move, field, delta, -, seconds, chance
            int j = 0;
            // Each effect is applied by its own chance roll; a failed roll marks its copy -1 so
            // neither the expiry loop nor clearEffects reverts it. For example level 7 row 0 adds
            // 100 to its own attack chance (index 3) for 5 s.
            for (int k = 12; k < row.length; k += 6) {
                if (Assets.random(100) < row[k + 5]) {
                    moveData[row[k]][row[k + 1]] += row[k + 2];
                } else {
                    timedEffects[j] = -1;
                }
                j += 6;
            }

            timedEffectsStart = timeFromStartup;
        }
    }

    /**
     * Undoes every still-active timed effect by subtracting its delta from moveData, then drops
     * the list; expired or unapplied effects carry -1 and are skipped.
     */
    private static final void clearEffects() {
        if (timedEffects != null) {
            for (int i = 0; i < timedEffects.length; i += 6) {
                if (timedEffects[i] >= 0) {
                    moveData[timedEffects[i]][timedEffects[i + 1]] -= timedEffects[i + 2];
                }
            }

            timedEffects = null;
        }
    }

    /**
     * Starts enemy move newMove: 1 idle, 2 to 4 taking a hit, 5 to 8 attacks, 9 to 12 blocks, 14
     * to 17 the knockdown sequence, 18 the taunt. It chooses the animation name, caches the
     * animation and its locator and face objects, and starts it.
     */
    private static final void startMove(byte newMove) {
        // An enemy attack cannot be replaced until it finishes.
        switch (currentMove) {
        case 5:
        case 6:
        case 7:
        case 8:
            if (!moveDone) {
                return;
            }
            break;

        default:
            break;
        }

        // Reactions, blocks and move 14 start at once; other moves wait until the enemy is idle or
        // its current move has ended.
        switch (newMove) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 14:
            break;

        default:
            if (currentMove != 1 && !moveDone) {
                return;
            }
            break;
        }

        int dm = 0;
        switch (newMove) {
        case 2:
        case 3:
        case 4:
            // Each hit takes 5 of the enemy's 100 health, so 20 hits reach zero. The gauge gains
            // 7, capped at 100, except during the special.
            if ((enemyHp -= 5) <= 0) {
                enemyHp = 0;
            }

            enemyHpBar = null;

            // dm decides whether a damage effect shows; it grows with health lost and with the
            // round. In round 1 (comboCount 0) it first reaches 1 at 40 health: 60 percent lost, 5
            // times 60 over 100 is 3, then 3*100*1/3/100 is 1. At 50 health it is still 0.
            int lostPercent = Assets.percentOf(100 - enemyHp, 100);

            dm = Assets.percent(damageEffectNames.length, lostPercent);
            dm *= 100;
            dm *= (comboCount + 1);
            dm /= 3;
            dm /= 100;

            if (state[1] != 7) {
                if (gaugeTo + 7 > 100) {
                    startGaugeAnim(100);
                } else {
                    startGaugeAnim(gaugeTo + 7);
                }
            }

            gaugeBar = null;
            break;

        default:
            break;
        }

        switch (newMove) {
        case 1:
            animName = "1";
            break;

        case 2:
            // Each flag marks a damage effect started once. Left hits use effects 0, 1 then 4,
            // right hits 2, 3 then 4, and drawMove keeps drawing every shown one on a loop.
            if (dm > 0 && side == 1) {
                if (!damageEffectShown[0]) {
                    damageEffectShown[0] = true;
                    if (damageEffectNames[0] != null) {
                        Assets.startAnimation(damageEffectNames[0], enemyAnimFile, timeFromStartup);
                    }
                } else if (!damageEffectShown[1]) {
                    damageEffectShown[1] = true;
                    if (damageEffectNames[1] != null) {
                        Assets.startAnimation(damageEffectNames[1], enemyAnimFile, timeFromStartup);
                    }
                } else if (!damageEffectShown[4]) {
                    damageEffectShown[4] = true;
                    if (damageEffectNames[4] != null) {
                        Assets.startAnimation(damageEffectNames[4], enemyAnimFile, timeFromStartup);
                    }
                }
            }

            animName = "3";
            Assets.startAnimation("2", "boom.anm2", timeFromStartup);
            break;

        case 3:
            if (dm > 0 && side == 1) {
                if (!damageEffectShown[2]) {
                    damageEffectShown[2] = true;
                    if (damageEffectNames[2] != null) {
                        Assets.startAnimation(damageEffectNames[2], enemyAnimFile, timeFromStartup);
                    }
                } else if (!damageEffectShown[3]) {
                    damageEffectShown[3] = true;
                    if (damageEffectNames[3] != null) {
                        Assets.startAnimation(damageEffectNames[3], enemyAnimFile, timeFromStartup);
                    }
                } else if (!damageEffectShown[4]) {
                    damageEffectShown[4] = true;
                    if (damageEffectNames[4] != null) {
                        Assets.startAnimation(damageEffectNames[4], enemyAnimFile, timeFromStartup);
                    }
                }
            }

            animName = "2";
            Assets.startAnimation("3", "boom.anm2", timeFromStartup);
            break;

        case 4:
            animName = "4";
            Assets.startAnimation("1", "boom.anm2", timeFromStartup);
            break;

        case 5:
            animName = "10";
            break;

        case 6:
            animName = "9";
            break;

        case 7:
            animName = "11";
            break;

        case 8:
            animName = "12";
            break;

        case 9:
            animName = "5";
            Assets.startAnimation("4", "boom.anm2", timeFromStartup);
            break;

        case 10:
            animName = "6";
            Assets.startAnimation("4", "boom.anm2", timeFromStartup);
            break;

        case 11:
            animName = "7";
            Assets.startAnimation("4", "boom.anm2", timeFromStartup);
            break;

        case 12:
            animName = "8";
            break;

        case 14:
            animName = "13";
            break;

        case 15:
            animName = "14";
            break;

        case 16:
            animName = "15";
            break;

        case 17:
            animName = "16";
            break;

        case 18:
            animName = "lol";
            break;

        // Unknown moves, including -1 from mapDirection, change nothing.
        default:
            return;
        }

        // Timing, completion flags and any pending hit effect reset with each move; playMove may
        // set a hit effect right after.
        moveStartTime = timeFromStartup;
        currentMove = newMove;
        moveDone = false;
        blockEffectDone = false;

        hitEffectDone = true;
        hitEffect = null;

        // Animation and object ids are cached so drawMove does not look them up each frame.
        enemyAnim = Assets.getAnim(enemyAnimFile, animName, false);
        locatorId = Assets.getObjectId(enemyAnimFile, animName, OBJ_LBL_LOCATOR, false);
        faceId = Assets.getObjectId(enemyAnimFile, animName, OBJ_LBL_FACE, false);

        // An enemy attack at once puts the player into the hit sub-state; setState's guard turns a
        // matching block into reduced damage instead.
        switch (newMove) {
        case 5:
        case 6:
        case 7:
        case 8:
            setState(1, (byte) 4);
            break;

        default:
            break;
        }

        Assets.startAnimation(animName, enemyAnimFile, timeFromStartup);
    }

    /**
     * Runs the exit work for level i, then sets it to 0 with stamp -1. Leaving the fight unloads
     * every fight asset and drops cached images and tables, so re-entering has to pass through
     * level loading.
     */
    private static final void resetState(int i) {
        switch (i) {
        case 0:
            switch (state[i]) {
            case 1:
                logo = null;
                break;

            case 4:
                logo = null;
                break;

            case 5:
                Assets.unloadImage(LBL_IMG_OBJ, LBL_INTERFACE_PNG);
                Assets.unloadMovie();
                Assets.unloadAnimation("hands.anm2");
                Assets.unloadImage(LBL_IMG_OBJ, LBL_HANDS_PNG);
                Assets.unloadAnimation("boom.anm2");
                Assets.unloadImage(LBL_IMG_OBJ, LBL_BOOM_PNG);
                Assets.unloadAnimation("minigame.anm2");
                Assets.unloadImage(LBL_IMG_OBJ, LBL_MINIGAME_PNG);
                Assets.unloadAnimation("box.anm2");
                Assets.unloadImage(LBL_IMG_OBJ, LBL_123_PNG);
                Assets.unloadAnimation("ko.anm2");
                Assets.unloadImage(LBL_IMG_OBJ, LBL_KO_PNG);
                Assets.unloadObjects(LBL_GIRL_OBJ);
                Assets.unloadObjects(enemyObjFile);
                Assets.unloadAnimation(enemyAnimFile);
                locatorOffsets = null;
                logo = null;
                moveData = null;
                timedEffects = null;
                titleImage = null;
                spareImage = null;
                gaugeBar = null;
                enemyHpBar = null;
                playerHpBar = null;
                stepOffsets = null;
                buttonIds = null;
                attackSequence = null;
                enemyNameImage = null;
                headerImage = null;
                damageEffectNames = null;
                damageEffectShown = null;
                break;

            case 7:
                panels[3] = null;
                break;

            default:
                break;
            }
            break;

        case 1:
            switch (state[0]) {
            case 4:
                switch (state[1]) {
                case 17:
                case 18:
                    dialog = null;
                    break;

                default:
                    break;
                }
                break;

            // Leaving the special restores normal speed and leaving a banner starts the round
            // clock. Time spent in the minigame, knockdown sequence and box animations is added to
            // stageStartTime so it does not count against the round; 8 s in the minigame moves the
            // start on by 8000 ms.
            case 5:
                switch (state[1]) {
                case 7:
                    gameSpeed = 100;
                    break;

                case 8:
                    resetRound();
                    stageStartTime = timeFromStartup;
                    break;

                // These also clear timed effects and push every enemy timer forward.
                case 9:
                case 11:
                case 14:
                    stageStartTime += timeFromStartup - stateTimestamps[1];
                    startMove((byte) 1);
                    clearEffects();
                    idleSince = timeFromStartup;
                    lastActionTime = timeFromStartup;
                    lastSwitchTime = timeFromStartup;
                    break;

                case 12:
                    stageStartTime += timeFromStartup - stateTimestamps[1];
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }

        state[i] = 0;
        stateTimestamps[i] = -1L;
    }

    /**
     * Only the latest press is kept until the loop reads it; earlier presses in the same frame are
     * lost.
     */
    protected final void keyPressed(int key) {
        nMainLastQueuedKey = key;
    }

    /**
     * Same single-slot queue for releases, read after the press in each loop pass.
     */
    protected final void keyReleased(int key) {
        nMainLastQueuedReleasedKey = key;
    }

    /**
     * Draws only when a frame is pending, then marks it drawn; notifyAll runs either way so the
     * waiting loop thread wakes. Paint also feeds the game state: the negated result of
     * Assets.drawAnimation sets ready and moveDone, and the knockdown sweep decides its outcome
     * here.
     */
    public final synchronized void paint(Graphics g) {
        if (!frameReady) {
            g.setClip(0, 0, nMainFrameWidth, nMainFrameHeight);
            g.setColor(0xffffff);
            g.fillRect(0, 0, nMainFrameWidth, nMainFrameHeight);
            content: {
                switch (state[0]) {
                case 1:
                    g.drawImage(logo, (nMainFrameWidth - logo.getWidth()) >> 1, (nMainFrameHeight - logo.getHeight()) >> 1, 20);
                    break;

                // Loading screens print state[1] as a percentage and fill the bar by the same
                // share; 60 fills 153 of the 255 px inside.
                case 2:
                case 6:
                    String str = "" + state[STATE_OFFSET] + "%";
                    int sw = g.getFont().stringWidth(str);
                    int fx = Assets.percent(nMainFrameWidth, 10);
                    int fw = Assets.percent(nMainFrameWidth, 80);
                    int fxx = Assets.percent(fw - 1, state[STATE_OFFSET]);
                    int fy = Assets.percent(70, nMainFrameHeight);
                    int fh = g.getFont().getHeight();
                    g.setColor(0);
                    g.fillRect(0, 0, nMainFrameWidth, nMainFrameHeight);
                    g.setColor(15235081);
                    g.drawRect(fx, fy, fw, fh);
                    g.drawString(str, fx + (fw - sw) / 2, fy - 2 - fh, 20);
                    g.setColor(15605761);
                    g.fillRect(fx + 1, fy + 1, fxx, fh - 1);
                    break;

                case 4:
                    g.drawImage(logo, 0, 0, 20);
                    panels[0].draw(g, timeFromStartup);
                    break;

                case 5:
                    int lx = (nMainFrameWidth - logo.getWidth()) >> 1;
                    int ly = (nMainFrameHeight - logo.getHeight()) >> 1;
                    // Hit sub-state: 300 ms after the hit the ring shakes, taking the next x, y
                    // pair of shakeOffsets every 50 ms; the 18 values give 9 pairs, so it lasts
                    // 450 ms. The hit ends when the enemy's attack animation ends.
                    if (state[1] == 4) {
                        int shake;
                        if ((shake = (int) ((timeFromStartup - stateTimestamps[1] - 300L) / 50L)) >= 0 && (shake << 1) < shakeOffsets.length - 1) {
                            lx += shakeOffsets[shake << 1];
                            ly += shakeOffsets[(shake << 1) + 1];
                        }

                        g.drawImage(logo, lx, ly, 20);
                        drawMove(g, currentMove);
                        drawHands(g, state[1]);
                        ready = moveDone;
                    } else {
                        g.drawImage(logo, lx, ly, 20);
                    }

                    switch (state[1]) {
                    case 4:
                        break;

                    // The special draws a red band backdrop, and the hand animation for the
                    // current attack decides ready; before the first attack ready is set so the
                    // sequence can begin.
                    case 7:
                        drawBackdrop(g, 0, 0, 0, 0, 160, 250, 180);
                        drawMove(g, currentMove);
                        if (!ready && sequenceIndex != -1) {
                            switch (attackSequence[sequenceIndex]) {
                            case 0:
                            case 2:
                                drawHands(g, (byte) 2);
                                break;

                            case 1:
                            case 3:
                                drawHands(g, (byte) 3);
                                break;

                            default:
                                break;
                            }
                            break;
                        }
                        drawHands(g, (byte) 0);
                        if (sequenceIndex == -1) {
                            ready = true;
                        }
                        break;

                    // The round banner slides from x 480 towards -160 at -112 px per second, about
                    // 5.7 s, and ready is set once it arrives.
                    case 8:
                        int sx = Assets.percent(nMainFrameWidth, 150) + introOffset * (int) (timeFromStartup - stateTimestamps[1]) / 1000;
                        if (sx <= -160) {
                            sx = -160;
                            ready = true;
                        }
                        Assets.drawAnimation(g, "" + (comboCount + 1), "ro.anm2", sx, enemyY + 55, timeFromStartup, -1L, true);
                        break;

                    // Balance minigame: the target blinks every 100 ms until the marker is inside,
                    // and the marker is drawn at swayOffset in whole pixels. Inside, only one
                    // arrow shows, chosen by the sign of the velocity once beyond 10.
                    case 9:
                        drawMove(g, currentMove);
                        Rect[] rs = minigameImage.frames;
                        lx = 160 - rs[frameIndexB].width / 2;
                        ly = 120 - rs[frameIndexB].height / 2;

                        if (inTarget || timeFromStartup % 200L < 100L) {
                            Assets.drawFrame(g, minigameImage, frameIndexB, lx, ly);
                        }

                        int ax = (int) (swayOffset / 1000L);
                        Assets.drawFrame(g, minigameImage, frameIndexA, ax - rs[frameIndexA].width / 2, 120 - rs[frameIndexA].height / 2);

                        if (inTarget) {
                            if (swayVelocity > 10L) {
                                Assets.drawAnimation(g, "2", "minigame.anm2", lx, 120, timeFromStartup, -1L, true);
                                break;
                            }
                            if (swayVelocity < -10L) {
                                Assets.drawAnimation(g, "1", "minigame.anm2", lx + rs[frameIndexB].width, 120, timeFromStartup, -1L, true);
                            }
                            break;
                        }
                        Assets.drawAnimation(g, "2", "minigame.anm2", lx, 120, timeFromStartup, -1L, true);
                        Assets.drawAnimation(g, "1", "minigame.anm2", lx + rs[frameIndexB].width, 120, timeFromStartup, -1L, true);
                        break;

                    case 10:
                        drawMove(g, (byte) 1);
                        Rect[] frames = minigameImage.frames;
                        int bx = 160 - frameB.width / 2;
                        int fax = 160 - frameA.width / 2;
                        Assets.drawFrame(g, minigameImage, frameIndexB, bx, 120 - frameB.height / 2);
                        Assets.drawFrame(g, minigameImage, frameIndexA, fax, 120 - frameA.height / 2);
                        Assets.drawAnimation(g, "2", "minigame.anm2", bx, 120, timeFromStartup, -1L, true);
                        Assets.drawAnimation(g, "1", "minigame.anm2", bx + frameB.width, 120, timeFromStartup, -1L, true);
                        ready = !Assets.drawAnimation(g, "5", "minigame.anm2", 160, 120 + frames[frameIndexB].height, timeFromStartup, -1L, false);
                        break;

                    case 11:
                        drawMove(g, currentMove);
                        // Sweep step: the frame crosses from off the left edge at moveSpeed. Each
                        // pass past the right edge counts a miss and moves to the next frame pair.
                        // The fifth pass ends it: without counterHit the enemy is knocked out
                        // (16); with it the enemy may regain health by counterChance, and the move
                        // ends.
                        if (state[2] == 3) {
                            int w2 = frameA.width / 2;
                            if ((lx = -w2 + moveSpeed * (int) (timeFromStartup - lastHitTime) / 1000) > w2 + nMainFrameWidth) {
                                if (++missCount >= 5) {
                                    if (!counterHit) {
                                        ready = true;
                                        setState(1, (byte) 16);
                                        break content;
                                    }

                                    // failCount 1 restores 75 health, 2 restores 40 and 3 restores
                                    // 20.
                                    switch (failCount) {
                                    case 1:
                                        if (Assets.random(100) < counterChance) {
                                            enemyHp = Assets.percent(100, 75);
                                        }
                                        break;

                                    case 2:
                                        if (Assets.random(100) < counterChance) {
                                            enemyHp = Assets.percent(100, 40);
                                        }
                                        break;

                                    case 3:
                                        if (Assets.random(100) < counterChance) {
                                            enemyHp = Assets.percent(100, 20);
                                        }
                                        break;

                                    default:
                                        break;
                                    }

                                    enemyHpBar = null;
                                    moveDone = true;
                                } else {
                                    frameA = minigameImage.frames[++frameIndexA];
                                    frameB = minigameImage.frames[++frameIndexB];
                                    lastHitTime = timeFromStartup;
                                }
                            } else if (missCount == 4 && lx >= 160) {
                                if (counterHit) {
                                    Assets.drawFrame(g, minigameImage, frameIndexB, (nMainFrameWidth - frameB.width) >> 1, (nMainFrameHeight - frameB.height) >> 1);
                                    Assets.drawFrame(g, minigameImage, frameIndexA, (nMainFrameWidth - frameA.width) >> 1, (nMainFrameHeight - frameA.height) >> 1);
                                } else {
                                    Assets.drawFrame(g, minigameImage, frameIndexA, lx - frameA.width / 2, (nMainFrameHeight - frameA.height) >> 1);
                                }
                            } else {
                                Assets.drawFrame(g, minigameImage, frameIndexA, lx - frameA.width / 2, (nMainFrameHeight - frameA.height) >> 1);
                            }
                        }

                        drawHands(g, (byte) 0);
                        break;

                    case 12:
                        drawMove(g, currentMove);
                        ready = !Assets.drawAnimation(g, "1", "box.anm2", 160, 120, timeFromStartup, -1L, false);
                        drawHands(g, (byte) 0);
                        break;

                    case 13:
                        drawMove(g, currentMove);
                        drawHands(g, (byte) 0);
                        ready = !Assets.drawAnimation(g, "4", "ro.anm2", 160, 120, timeFromStartup, -1L, false);
                        break;

                    case 14:
                        drawMove(g, currentMove);
                        ready = !Assets.drawAnimation(g, "2", "box.anm2", 160, 120, timeFromStartup, -1L, false);
                        drawHands(g, (byte) 0);
                        break;

                    // Intro movie on black, with 40 px black bars drawn over both sides after it.
                    case 15:
                        g.setColor(0);
                        g.fillRect(0, 0, nMainFrameWidth, nMainFrameHeight);
                        ready = !Assets.drawMovie(g, enemyAnimKey, 160, 120, timeFromStartup, -1L, false);
                        g.setColor(0);
                        g.fillRect(0, 0, 40, nMainFrameHeight);
                        g.fillRect(nMainFrameWidth - 40, 0, 40, nMainFrameHeight);
                        break;

                    case 16:
                        drawMove(g, currentMove);
                        drawHands(g, (byte) 0);
                        ready = !Assets.drawAnimation(g, "1", "ko.anm2", 160, 120, timeFromStartup, -1L, false);
                        break;

                    case 19:
                        drawMove(g, currentMove);
                        break;

                    default:
                        drawMove(g, currentMove);
                        drawHands(g, state[1]);
                        break;
                    }

                    if (state[1] != 15) {
                        drawStatusBars(g, 0, 0);
                        drawBottomBar(g, 0, nMainFrameHeight - image.frames[8].height);
                    }
                    break;

                case 7:
                    Assets.drawLines(g, Assets.wrapText(Assets.getText(47), 0, nMainFrameWidth), 160, Assets.percent(nMainFrameHeight, 35), Assets.percent(nMainFrameHeight, 35), 0, 0, true, null);
                    panels[3].draw(g, timeFromStartup);
                    break;

                default:
                    break;
                }

                if (dialog != null && dialog.getState() != 1) {
                    dialog.draw(g, 160, 120, timeFromStartup + pauseTimeout);
                } else if (popup != null && popup.getState() != 1) {
                    popup.draw(g, 160, 120, timeFromStartup + pauseTimeout);
                }
            }

            // Soft key hint frame 18 goes bottom left on the menu, fight and sound prompt screens,
            // and also bottom right in fight sub-states 0 to 4.
            switch (state[0]) {
            case 4:
            case 5:
            case 7:
                Assets.prepareDraw();
                Assets.drawFrame(g, menuImage, 18, 2, nMainFrameHeight - menuImage.frames[18].height);
                break;

            default:
                break;
            }

            if (state[0] == 5) {
                switch (state[1]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    Assets.prepareDraw();
                    Assets.drawFrame(g, menuImage, 18, 318 - menuImage.frames[18].width, nMainFrameHeight - menuImage.frames[18].height);
                    break;

                default:
                    break;
                }
            }

            frameReady = true;
        }

        notifyAll();
    }

    /**
     * Fills the screen with horizontal bands of random height, at least 10 px, in shades of red.
     * Each band's red comes from a sine of its lower edge's share of the screen height, scaled by
     * 90/1024 around 160, jittered and clamped to 0..255.
     */
    private static final void drawBackdrop(Graphics g, int image1, int tileW, int tileH, int r, int g1, int b, int delta) {
        int bandEnd = 10 + Assets.random(41);
        int bandStart = 0;
        while (true) {
            int red;
            if ((red = Assets.jitter(160 + Assets.sin(Assets.percent(180, Assets.percentOf(bandEnd, nMainFrameHeight))) * 90 / 1024, 10, 0)) > 255) {
                red = 255;
            } else if (red < 0) {
                red = 0;
            }

            g.setColor(red << 16);
            g.fillRect(0, bandStart, nMainFrameWidth, bandEnd - bandStart);
            bandStart = bandEnd;

            // The last band runs past the bottom before the loop returns.
            if (bandEnd > nMainFrameHeight) {
                return;
            }

            bandEnd += 10 + Assets.random(41);
        }
    }

    /**
     * Draws the player's hands, the left anchored at x 0 and the right at the right edge, both at
     * handBaseY, in the pose for anim (0, 4, 12 guard; 1 block; 2 left punch; 3 right punch) and
     * side. For punches the striking hand's animation end sets ready.
     */
    private static final void drawHands(Graphics g, byte anim) {
        switch (anim) {
        case 0:
        case 4:
        case 12:
            if (side == 1) {
                Assets.drawAnimation(g, "2", "hands.anm2", 0, handBaseY, timeFromStartup, -1L, true);
                Assets.drawAnimation(g, "1", "hands.anm2", nMainFrameWidth, handBaseY, timeFromStartup, -1L, true);
            } else {
                Assets.drawAnimation(g, "5", "hands.anm2", 0, handBaseY, timeFromStartup, -1L, true);
                Assets.drawAnimation(g, "6", "hands.anm2", nMainFrameWidth, handBaseY, timeFromStartup, -1L, true);
            }
            break;

        case 1:
            if (side == 1) {
                Assets.drawAnimation(g, "9", "hands.anm2", 0, handBaseY, timeFromStartup, -1L, false);
                Assets.drawAnimation(g, "10", "hands.anm2", nMainFrameWidth, handBaseY, timeFromStartup, -1L, false);
            } else {
                Assets.drawAnimation(g, "11", "hands.anm2", 0, handBaseY, timeFromStartup, -1L, false);
                Assets.drawAnimation(g, "12", "hands.anm2", nMainFrameWidth, handBaseY, timeFromStartup, -1L, false);
            }
            break;

        case 2:
            if (side == 1) {
                ready = !Assets.drawAnimation(g, "4", "hands.anm2", 0, handBaseY, timeFromStartup, -1L, false);
                Assets.drawAnimation(g, "1", "hands.anm2", nMainFrameWidth, handBaseY, timeFromStartup, -1L, true);
            } else {
                ready = !Assets.drawAnimation(g, "7", "hands.anm2", 0, handBaseY, timeFromStartup, -1L, false);
                Assets.drawAnimation(g, "6", "hands.anm2", nMainFrameWidth, handBaseY, timeFromStartup, -1L, true);
            }
            break;

        case 3:
            if (side == 1) {
                ready = !Assets.drawAnimation(g, "3", "hands.anm2", nMainFrameWidth, handBaseY, timeFromStartup, -1L, false);
                Assets.drawAnimation(g, "2", "hands.anm2", 0, handBaseY, timeFromStartup, -1L, true);
            } else {
                ready = !Assets.drawAnimation(g, "8", "hands.anm2", nMainFrameWidth, handBaseY, timeFromStartup, -1L, false);
                Assets.drawAnimation(g, "5", "hands.anm2", 0, handBaseY, timeFromStartup, -1L, true);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Draws enemy move anim with its effects and sets moveDone when the move's animation ends.
     * Only moves 1 and 16 loop. curFrame indexes locatorOffsets, the per-frame face offset of idle
     * animation 1, held at its last frame or wrapped when looping.
     */
    private static final void drawMove(Graphics g, byte anim) {
        boolean loop = anim == 1 || anim == 16;
        int curFrame = (int) ((timeFromStartup - moveStartTime) / Assets.frameTime);
        int loopFrame = locatorOffsets.length >> 1;
        if (curFrame >= loopFrame) {
            if (loop) {
                curFrame %= loopFrame;
            } else {
                curFrame = loopFrame - 1;
            }
        }

        int cx;
        int cy;
        // Moves in this list draw the body at the fixed enemy position; the others follow the idle
        // table's offset for the frame.
        switch (anim) {
        case 1:
        case 4:
        case 9:
        case 10:
        case 11:
        case 12:
        case 15:
        case 16:
        case 17:
            cx = enemyX;
            cy = enemyY;
            break;

        default:
            cx = enemyX + locatorOffsets[curFrame << 1];
            cy = enemyY + locatorOffsets[(curFrame << 1) + 1];
            break;
        }

        // Every body position is drawn 17 px lower; the idle-table face positions below add the
        // same 17.
        cy += 17;

        int fx;
        int fy;
        // fx, fy is where hit and damage effects go: from the idle table for these moves,
        // otherwise from the move's own animation, as the face object's offset from the locator
        // added to the body position.
        switch (anim) {
        case 1:
        case 2:
        case 3:
        case 14:
        case 18:
            fx = enemyX + locatorOffsets[curFrame << 1];
            fy = enemyY + locatorOffsets[(curFrame << 1) + 1] + 17;
            break;

        default:
            int enemyFrame = (int) ((timeFromStartup - moveStartTime) / Assets.frameTime);
            int lastFrame = enemyAnim.frameCount + 1;

            if (enemyFrame >= enemyAnim.frameCount) {
                if (loop) {
                    enemyFrame %= lastFrame;
                } else {
                    enemyFrame = lastFrame;
                }
            }

            Assets.interpolate(enemyAnim.data, enemyAnim.data, locatorId, locatorId, 0, enemyFrame, 0, Assets.interpolation);
            int ex = Assets.result;
            Assets.interpolate(enemyAnim.data, enemyAnim.data, locatorId, locatorId, 1, enemyFrame, 0, Assets.interpolation);
            int ey = Assets.result;
            Assets.interpolate(enemyAnim.data, enemyAnim.data, faceId, faceId, 0, enemyFrame, 0, Assets.interpolation);
            fx = cx - ex + Assets.result;
            Assets.interpolate(enemyAnim.data, enemyAnim.data, faceId, faceId, 1, enemyFrame, 0, Assets.interpolation);
            fy = cy - ey + Assets.result;
            break;
        }

        moveDone = !Assets.drawAnimation(g, animName, enemyAnimFile, cx, cy, timeFromStartup, moveStartTime, loop);

        // Impact flashes: hits on side 1 use the kick positions found during level loading, side 2
        // uses the block positions, and each enemy block flash plays once per move.
        switch (anim) {
        case 2:
            if (side == 1) {
                Assets.drawAnimation(g, "2", "boom.anm2", leftKickDx, leftKickY, timeFromStartup, -1L, false);
            } else {
                Assets.drawAnimation(g, "1", "boom.anm2", leftBlockDx, leftBlockY, timeFromStartup, -1L, false);
            }
            break;

        case 3:
            if (side == 1) {
                Assets.drawAnimation(g, "3", "boom.anm2", rightKickDx, rightKickY, timeFromStartup, -1L, false);
            } else {
                Assets.drawAnimation(g, "1", "boom.anm2", rightBlockDx, rightBlockY, timeFromStartup, -1L, false);
            }
            break;

        case 4:
            if (state[1] == 2) {
                Assets.drawAnimation(g, "1", "boom.anm2", leftBlockDx, leftBlockY, timeFromStartup, -1L, false);
            } else {
                Assets.drawAnimation(g, "1", "boom.anm2", rightBlockDx, rightBlockY, timeFromStartup, -1L, false);
            }
            break;

        case 9:
            if (!blockEffectDone) {
                blockEffectDone = !Assets.drawAnimation(g, "4", "boom.anm2", enemyBlockX1, enemyBlockY1, timeFromStartup, -1L, false);
            }
            break;

        case 10:
            if (!blockEffectDone) {
                blockEffectDone = !Assets.drawAnimation(g, "4", "boom.anm2", enemyBlockX2, enemyBlockY2, timeFromStartup, -1L, false);
            }
            break;

        case 11:
            if (!blockEffectDone) {
                blockEffectDone = !Assets.drawAnimation(g, "4", "boom.anm2", enemyBlockX3, enemyBlockY3, timeFromStartup, -1L, false);
            }
            break;

        case 12:
            if (!blockEffectDone) {
                blockEffectDone = !Assets.drawAnimation(g, "4", "boom.anm2", enemyBlockX4, enemyBlockY4, timeFromStartup, -1L, false);
            }
            break;

        default:
            break;
        }

        // Hit and damage effects are not drawn while the enemy reels from a punch, in move 14, or
        // in the tutorial.
        switch (anim) {
        case 2:
        case 3:
        case 14:
            return;

        default:
            if (!inChallenge) {
                if (hitEffect != null && !hitEffectDone) {
                    hitEffectDone = !Assets.drawAnimation(g, hitEffect, enemyAnimFile, fx, fy, timeFromStartup, moveStartTime, false);
                }

                for (int i = 0; i < damageEffectNames.length; ++i) {
                    if (damageEffectShown[i] && damageEffectNames[i] != null) {
                        Assets.drawAnimation(g, damageEffectNames[i], enemyAnimFile, fx, fy, timeFromStartup, -1L, true);
                    }
                }
            }
            return;
        }
    }

    /**
     * Draws the bottom bar: frame 8 centred with frame 45 tiled to both edges, then the gauge bar
     * with its four step markers, the scrolling hint text and the title.
     */
    private static final void drawBottomBar(Graphics g, int x, int y) {
        if (image.frames[8].width < nMainFrameWidth) {
            x = (nMainFrameWidth - image.frames[8].width) >> 1;
            for (int j = 0; j < x; j += image.frames[45].width) {
                Assets.drawFrame(g, image, 45, j, y);
            }
        }

        Assets.drawFrame(g, image, 8, x, y);
        Rect rect = image.frames[8];
        Rect rect2 = image.frames[32];

        // The bar image is rebuilt only after a gauge change nulls it.
        if (gaugeBar == null) {
            gaugeBar = makeTiledImage(gauge, 100, rect2.width, (short) 30);
        }

        g.drawImage(gaugeBar, rect2.x - rect.x + x, rect2.y - rect.y + y, 20);

        // A step marker is lit once the bar reaches its offset: with a 200 px frame and gauge 50
        // the bar is 100 px, so the first two are lit. Each marker is drawn with its bottom right
        // corner at its step position.
        for (int i = 0; i < 4; ++i) {
            short type = stepOffsets[i] <= gaugeBar.getWidth() ? buttonIds[(i << 1) + 1] : buttonIds[i << 1];
            Assets.drawFrame(g, image, type, x + (rect2.x - rect.x) + stepOffsets[i] - image.frames[type].width, y + (rect2.y - rect.y) - image.frames[type].height);
        }

        Rect r = new Rect(x + (image.frames[12].x - rect.x), y + (image.frames[12].y - rect.y), image.frames[12].width, image.frames[12].height);
        Assets.drawTextInRect(g, Assets.getText(32), 0, hintTextWidth, r, (int) (timeFromStartup - stateTimestamps[0]), SCROLL_SPEED, true, true, true);

        int xo = x + (image.frames[9].x - rect.x) + (image.frames[9].width - titleTextWidth) / 2;
        int yo = y + (image.frames[9].y - rect.y) + (image.frames[9].height - Assets.fontHeights[0]) / 2;

        // A pre-rendered title is used when it fitted; otherwise drawTextInRect scrolls the text
        // inside frame 9.
        if (titleImage != null) {
            g.drawImage(titleImage, xo, yo, 20);
        } else {
            r = new Rect(x + (image.frames[9].x - rect.x), y + (image.frames[9].y - rect.y), image.frames[9].width, image.frames[9].height);
            Assets.drawTextInRect(g, Assets.getText(33), 0, titleTextWidth, r, (int) (timeFromStartup - stateTimestamps[0]), SCROLL_SPEED, true, true, true);
        }

        if (image.frames[8].width < nMainFrameWidth - x) {
            for (int i = x + image.frames[8].width; i < nMainFrameWidth; i += image.frames[45].width) {
                Assets.drawFrame(g, image, 45, i, y);
            }
        }
    }

    /**
     * Builds a bar image whose width is value/total of width, tiling frame frameIndex across it;
     * health 40 over a 120 px bar gives 48 px. A width of 0 is raised to 1 so an empty bar still
     * yields an image.
     */
    private static final Image makeTiledImage(int value, int total, int width, short frameIndex) {
        Rect r = image.frames[frameIndex];
        int h = Assets.percent(width, Assets.percentOf(value, total));
        int w = h > 0 ? h : 1;
        Image ret = Assets.createImage(w, r.height);
        Graphics g = ret.getGraphics();

        for (int i = 0; i < w; i += r.width) {
            Assets.drawFrameClipped(g, image, frameIndex, i, 0, 0, 0, w, ret.getHeight());
        }

        return ret;
    }

    /**
     * Draws the top bar: frame 1 centred with frame 44 tiled to the edges, the player and enemy
     * health bars, the header text, the enemy name and the round timer.
     */
    private static final void drawStatusBars(Graphics g, int x, int y) {
        if (image.frames[1].width < nMainFrameWidth) {
            x = (nMainFrameWidth - image.frames[1].width) >> 1;
            for (int j = 0; j < x; j += image.frames[44].width) {
                Assets.drawFrame(g, image, 44, j, 0);
            }
        }

        Assets.drawFrame(g, image, 1, x, 0);
        Rect rect = image.frames[1];
        Rect r = image.frames[3];

        if (playerHpBar == null) {
            playerHpBar = makeTiledImage(playerHealth, 100, r.width, (short) 11);
        }

        g.drawImage(playerHpBar, r.x - rect.x + x, r.y - rect.y, 20);
        Rect r2 = image.frames[4];

        if (enemyHpBar == null) {
            enemyHpBar = makeTiledImage(enemyHp, 100, r2.width, (short) 11);
        }

        g.drawImage(enemyHpBar, r2.x - rect.x + x, r2.y - rect.y, 20);

        if (headerImage != null) {
            int xo = x + (image.frames[5].x - rect.x) + (image.frames[5].width - headerImage.getWidth()) / 2;
            int yo = 0 + (image.frames[5].y - rect.y) + (image.frames[5].height - headerImage.getHeight()) / 2;
            g.drawImage(headerImage, xo, yo, 20);
        } else {
            r = new Rect(x + (image.frames[5].x - rect.x), 0 + (image.frames[5].y - rect.y), image.frames[5].width, image.frames[5].height);
            Assets.drawTextInRect(g, Assets.getText(30), 0, headerTextWidth, r, (int) (timeFromStartup - stateTimestamps[0]), SCROLL_SPEED, true, true, true);
        }

        int xo = x + (image.frames[6].x - rect.x) + (image.frames[6].width - enemyNameWidth) / 2;
        int yo = 0 + (image.frames[6].y - rect.y) + (image.frames[6].height - Assets.fontHeights[0]) / 2;

        if (enemyNameImage != null) {
            g.drawImage(enemyNameImage, xo, yo, 20);
        } else {
            r = new Rect(x + (image.frames[6].x - rect.x), 0 + (image.frames[6].y - rect.y), image.frames[6].width, image.frames[6].height);
            Assets.drawTextInRect(g, enemyName, 0, enemyNameWidth, r, (int) (timeFromStartup - stateTimestamps[0]), SCROLL_SPEED, true, true, true);
        }

        if (!inChallenge) {
            switch (state[1]) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 19:
                break;

            default:
                // The timer reads m:ss with the minutes zero-padded: 75000 ms left gives "1:",
                // padded to "01:", then "15", so "01:15". In the last 10 s it blinks, drawn only
                // when left % 500 is over 250.
                String str = "";
                int left = DUEL_TIME_LIMIT - (int) (timeFromStartup - stageStartTime);

                switch (state[1]) {
                case 9:
                case 11:
                    left = (int) (left + (timeFromStartup - stateTimestamps[1]));
                    break;
                default:
                    break;
                }

                str += left / 60000;
                str += ":";

                if (str.length() < 3) {
                    str = "0" + str;
                }

                int seconds = left % 60000 / 1000;
                str += seconds < 10 ? "0" + seconds : "" + seconds;
                xo = x + image.frames[2].x - rect.x + (image.frames[2].width - timerWidth) / 2;
                yo = 0 + image.frames[2].y - rect.y + (image.frames[2].height - Assets.fontHeights[0]) / 2;

                if (left > 10000) {
                    Assets.drawText(g, xo, yo, str, 0);
                } else if (left % 500 > 250) {
                    Assets.drawText(g, xo, yo, str, 0);
                }
                break;
            }
        }

        if (image.frames[1].width < nMainFrameWidth - x) {
            for (int i = x + image.frames[1].width; i < nMainFrameWidth; i += image.frames[44].width) {
                Assets.drawFrame(g, image, 44, i, 0);
            }
        }
    }

    /**
     * Runs the tutorial. Each step first shows its instruction and sets up the fight, paused until
     * the dialog closes, then waits for its goal: steps 0 and 1 knock the enemy's 40 health to
     * zero, step 2 blocks an enemy attack, step 3 reaches a special's last attack, step 4 wins the
     * balance minigame. Step 40 shows a closing text and -87 returns to the menu. Returns true
     * once the tutorial has ended.
     */
    private static final boolean updateChallenge() {
        // The game resumes once the instruction dialog has closed and the pause popup is not open.
        if (dialog != null && dialog.getState() == 1 && paused && (popup == null || popup.getState() == 1)) {
            paused = false;
        }

        boolean lastDialog = false;
        switch (challengeStep) {
        case -87:
            dialog = null;
            setState(0, (byte) 4);
            inChallenge = false;
            seenEnding = true;
            return true;

        case 0:
            if (dialog == null) {
                dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(31), null, 0);
                dialog.setText(Assets.getText(20), 0);
                side = 1;
                loadLevel(1);
                // resetMoves leaves the enemy only defending: no idle attacks, counters, timed
                // effects or taunts.
                resetMoves();
                resetRound();
                enemyHp = Assets.percent(100, 40);
                enemyHpBar = null;
                playerHealth = 100;
                playerHpBar = null;

                Assets.startAnimation("2", "hands.anm2", timeFromStartup);
                Assets.startAnimation("1", "hands.anm2", timeFromStartup);
                lastDialog = true;
                break;
            }
            if (dialog.getState() == 1 && enemyHp == 0) {
                dialog = null;
                ++challengeStep;
            }
            break;

        case 1:
            if (dialog == null) {
                dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(31), null, 0);
                dialog.setText(Assets.getText(22), 0);
                resetMoves();
                resetRound();
                playerHealth = 100;
                playerHpBar = null;
                enemyHp = Assets.percent(100, 40);
                enemyHpBar = null;
                lastDialog = true;
                break;
            }
            if (dialog.getState() == 1 && enemyHp == 0) {
                dialog = null;
                ++challengeStep;
            }
            break;

        case 2:
            if (dialog == null) {
                dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(31), null, 0);
                dialog.setText(Assets.getText(24), 0);
                // Step 2 turns on attacks and counters at 65 and blocks at 50 for every row,
                // without timed effects or taunts.
                enemyHp = 100;
                enemyHpBar = null;
                timedEffects = null;
                specialAttackInterval = -1;
                moveData[0][0] = 50;
                moveData[0][6] = 65;
                moveData[0][3] = 65;
                moveData[0][11] = 0;
                moveData[1][0] = 50;
                moveData[1][6] = 65;
                moveData[1][3] = 65;
                moveData[1][11] = 0;
                moveData[2][0] = 50;
                moveData[2][6] = 65;
                moveData[2][3] = 65;
                moveData[2][11] = 0;
                moveData[3][0] = 50;
                moveData[3][6] = 65;
                moveData[3][3] = 65;
                moveData[3][11] = 0;
                resetRound();
                playerHealth = 100;
                playerHpBar = null;
                lastDialog = true;
                break;
            }
            if (dialog.getState() == 1) {
                switch (currentMove) {
                case 5:
                case 6:
                case 7:
                case 8:
                    // The goal is an enemy attack that ended while the player held a block on the
                    // matching side.
                    if (moveDone && state[1] == 1
                            && ((side == 1 && (currentMove == 6 || currentMove == 5)) || (side == 2 && (currentMove == 8 || currentMove == 7)))) {
                        dialog = null;
                        ++challengeStep;
                    }
                    break;

                default:
                    break;
                }
            }
            break;

        case 3:
            // Step 3 fills the gauge so the special is available at once.
            if (dialog == null) {
                dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(31), null, 0);
                dialog.setText(Assets.getText(26), 0);
                enemyHp = 100;
                enemyHpBar = null;
                gaugeTo = 100;
                gauge = 100;
                gaugeBar = null;
                playerHealth = 100;
                playerHpBar = null;
                resetMoves();
                resetRound();
                lastDialog = true;
                break;
            }
            // Reached when the special's last attack starts.
            if (dialog.getState() == 1 && state[1] == 7 && sequenceIndex == attackSequence.length - 1) {
                dialog = null;
                ++challengeStep;
            }
            break;

        case 4:
            if (dialog == null) {
                dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(31), null, 0);
                dialog.setText(Assets.getText(27), 0);
                enemyHp = 100;
                enemyHpBar = null;
                difficulty = 1;
                playerHealth = 100;
                playerHpBar = null;
                resetMoves();
                resetRound();
                // Step 4 goes straight to the balance minigame; difficulty 1 means success
                // restores 75 health.
                setState(1, (byte) 10);
                lastDialog = true;
                break;
            }
            // A failed attempt drops the dialog and calls this method again, so step 4 is set up
            // and explained anew.
            if (dialog.getState() == 1 && state[1] == 9 && ready) {
                if (counterHit) {
                    dialog = null;
                    challengeStep = 40;
                    break;
                }
                dialog = null;
                updateChallenge();
                return false;
            }
            break;

        case 40:
            if (dialog == null) {
                dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(31), null, 0);
                dialog.setText(Assets.getText(29), 0);
                lastDialog = true;
                break;
            }
            if (dialog.getState() == 1) {
                challengeStep = -87;
            }
            break;

        // Any other step ends the tutorial and marks it seen.
        default:
            inChallenge = false;
            seenEnding = true;
            return true;
        }

        // Each new instruction pauses game time and shows as a text dialog.
        if (lastDialog) {
            paused = true;
            dialog.setType((byte) 2);
            dialog.setButtons(true, true);
            dialog.show(timeFromStartup + pauseTimeout);
        }

        return false;
    }

    /**
     * Called when a punch or combo step finishes. With the enemy at zero health it counts a
     * knockdown in failCount: up to three start the knockdown sequence with its recovery outcome
     * rolled now against counterChance, and the fourth finishes the enemy with move 14 and the
     * knockout state. Returns true when it has taken over the sub-state.
     */
    private static final boolean tryCounter() {
        if (enemyHp == 0) {
            if (++failCount > 3) {
                ready = true;
                startMove((byte) 14);
                setState(1, (byte) 16);
            } else {
                startGaugeAnim(0);
                setState(1, (byte) 11);
                counterHit = Assets.random(100) < counterChance;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the ids for a menu's items in the same order and under the same conditions as
     * getMenuItems builds the labels.
     */
    private static final int[] getMenuIds(byte type) {
        Vector ids = new Vector();

        switch (type) {
        case 0:
            if (bonusUnlocked) {
                ids.addElement(new Integer(6));
            }
            // "Continue" is offered only with saved progress that is past the first level and
            // still in range. The ids in getMenuIds must stay in step with these labels,
            // since handleButton switches on them.
            if (!bonusUnlocked && progress != 0 && progress < levelOrder.length) {
                ids.addElement(new Integer(1));
            }
            ids.addElement(new Integer(0));
            ids.addElement(new Integer(2));
            ids.addElement(new Integer(4));
            ids.addElement(new Integer(3));
            ids.addElement(new Integer(5));
            break;

        // Pause menu ids, as handleButton reads them: 4 resume, 1 leave to menu, 2 sound, 3
        // vibration.
        case 1:
            ids.addElement(new Integer(4));
            ids.addElement(new Integer(1));
            ids.addElement(new Integer(2));
            ids.addElement(new Integer(3));
            break;

        case 2:
            ids.addElement(new Integer(0));
            ids.addElement(new Integer(1));
            break;

        case 3:
            ids.addElement(new Integer(1));
            ids.addElement(new Integer(2));
            break;

        default:
            break;
        }

        int[] ret = new int[ids.size()];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = ((Integer) ids.elementAt(i)).intValue();
        }

        return ret;
    }

    /**
     * Builds the labels for menu type (0 main, 1 pause, 2 options, 3 sound prompt). Sound and
     * vibration items append an on or off text, so those menus are relabelled after every toggle.
     */
    private static final String[] getMenuItems(byte type) {
        Vector menuItems = new Vector();

        switch (type) {
        case 0:
            if (bonusUnlocked) {
                menuItems.addElement(Assets.getText(48));
            }
            if (!bonusUnlocked && progress != 0 && progress < levelOrder.length) {
                menuItems.addElement(Assets.getText(0));
            }
            menuItems.addElement(Assets.getText(1));
            menuItems.addElement(Assets.getText(2));
            menuItems.addElement(Assets.getText(8));
            menuItems.addElement(Assets.getText(3));
            menuItems.addElement(Assets.getText(10));
            break;

        case 1:
            menuItems.addElement(Assets.getText(0));
            menuItems.addElement(Assets.getText(46));
            menuItems.addElement(Assets.getText(15) + ' ' + (SoundManager.isEnabled() ? Assets.getText(13) : Assets.getText(14)));
            menuItems.addElement(Assets.getText(16) + ' ' + (vibrationEnabled ? Assets.getText(13) : Assets.getText(14)));
            break;

        case 2:
            menuItems.addElement(Assets.getText(15) + ' ' + (SoundManager.isEnabled() ? Assets.getText(13) : Assets.getText(14)));
            menuItems.addElement(Assets.getText(16) + ' ' + (vibrationEnabled ? Assets.getText(13) : Assets.getText(14)));
            break;

        case 3:
            menuItems.addElement(Assets.getText(18));
            menuItems.addElement(Assets.getText(19));
            break;

        default:
            break;
        }

        String[] ret = new String[menuItems.size()];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = (String) menuItems.elementAt(i);
        }

        return ret;
    }

    /**
     * Sets up enemy level level: files, name, damage, timers, chances and the four moveData rows,
     * then loads its assets, resets the round and precomputes draw positions. While bonusUnlocked
     * is set the first entry of levelOrder loads whatever level is asked for.
     */
    private static final void loadLevel(int level) {
        if (bonusUnlocked) {
            progress = 0;
            level = currentLevel = levelOrder[progress];
        }

        moveData = new int[4][];
        // The five damage effect names and their shown flags are parallel arrays of equal length.
        // The snowman level leaves the names null, and the draw code skips nulls.
        damageEffectShown = new boolean[(damageEffectNames = new String[5]).length];
        hitCount = 0;
        // The previous ring name decides at the end whether the background must be reloaded.
        String ring = ringImageName;
        switch (level) {
        case 1:
            enemyImageFile = "enemyPoet.png";
            enemyObjFile = "enemyPoet.obj";
            enemyAnimFile = "enemyPoet.anm2";
            enemyAnimKey = "1";
            ringImageName = "ring.png";

            damageEffectNames[0] = "d1";
            damageEffectNames[1] = "d6";
            damageEffectNames[2] = "d2";
            damageEffectNames[3] = "d5";
            damageEffectNames[4] = "d3";

            damage = 5;
            idleBetweenMoves = 5000;
            specialAttackInterval = 10000;

            enemyName = Assets.getText(36);
            attackChance = 25;
            counterChance = 100;

            // Row layout: 0 block chance; 1 and 2 the hit effect for a block and for a hit (index
            // into hitEffectNames, -1 none); 3 chance to attack when idle; 4 hit effect instead of
            // an attack (-1 attacks); 6 counter chance after a block, 8 after a hit; 10 triggering
            // slot minus one; 11 effect count, set by setMoveData.
            setMoveData((byte) 0, new int[] {
                    75, 0, -1, 60, -1, 0, 25, -1, 0, 0, 0, 0
                }, new int[0]);
            setMoveData((byte) 1, new int[] {
                    75, 0, -1, 60, -1, 0, 25, -1, 0, 0, 0, 0
                }, new int[0]);
            setMoveData((byte) 2, new int[] {
                    75, 0, 1, 65, -1, 0, 25, -1, 0, 0, -1, 0
                }, new int[0]);
            setMoveData((byte) 3, new int[] {
                    75, 0, 1, 65, -1, 0, 25, -1, 0, 0, -1, 0
                }, new int[0]);

            nextMove = -1;
            lastMoveIndex = -1;
            idleSince = timeFromStartup;
            break;

        case 2:
            enemyImageFile = "enemyPila.png";
            enemyObjFile = "enemyPila.obj";
            enemyAnimFile = "enemyPila.anm2";
            enemyAnimKey = "6";
            ringImageName = "ring2.png";

            damageEffectNames[0] = "d1";
            damageEffectNames[1] = "d6";
            damageEffectNames[2] = "d2";
            damageEffectNames[3] = "d5";
            damageEffectNames[4] = "d3";

            damage = 14;
            idleBetweenMoves = 6000;
            specialAttackInterval = 10000;

            enemyName = Assets.getText(37);
            attackChance = 30;
            counterChance = 80;

            // Level 2: a blocked left punch lowers row 3's block chance (index 0) by 100 for 4 s,
            // from 80 to -20, and a blocked right punch does the same to row 2.
            setMoveData((byte) 0, new int[] {
                    80, 0, -1, 60, -1, 0, 20, -1, 0, 0, 0, 0
                }, new int[] {
                    3, 0, -100, 0, 4, 100
                });
            setMoveData((byte) 1, new int[] {
                    80, 0, -1, 60, -1, 0, 20, -1, 0, 0, 0, 0
                }, new int[] {
                    2, 0, -100, 0, 4, 100
                });
            setMoveData((byte) 2, new int[] {
                    80, 0, 1, 60, -1, 0, 50, -1, 0, 0, -1, 0
                }, new int[0]);
            setMoveData((byte) 3, new int[] {
                    80, 0, 1, 60, -1, 0, 50, -1, 0, 0, -1, 0
                }, new int[0]);

            nextMove = -1;
            lastMoveIndex = -1;
            idleSince = timeFromStartup;
            break;

        case 4:
            enemyImageFile = "enemySnowman.png";
            enemyObjFile = "enemySnowman.obj";
            enemyAnimFile = "enemySnowman.anm2";
            enemyAnimKey = "5";
            ringImageName = "ring.png";

            damage = 7;
            idleBetweenMoves = 9000;
            specialAttackInterval = 12000;

            enemyName = Assets.getText(39);
            attackChance = 30;
            counterChance = 65;

            setMoveData((byte) 0, new int[] {
                    80, -1, -1, 75, -1, 0, 50, -1, 0, 0, 0, 0
                }, new int[0]);
            setMoveData((byte) 1, new int[] {
                    80, -1, -1, 75, -1, 0, 50, -1, 0, 0, 0, 0
                }, new int[0]);
            setMoveData((byte) 2, new int[] {
                    80, -1, 1, 75, -1, 0, 20, -1, 0, 0, -1, 0
                }, new int[] {
                    0, 0, -100, 0, 4, 100, 1, 0, -100, 0, 4, 100
                });
            setMoveData((byte) 3, new int[] {
                    80, -1, 1, 75, -1, 0, 20, -1, 0, 0, -1, 0
                }, new int[] {
                    0, 0, -100, 0, 4, 100, 1, 0, -100, 0, 4, 100
                });

            nextMove = -1;
            lastMoveIndex = -1;
            idleSince = timeFromStartup;
            break;

        case 5:
            enemyImageFile = "enemyTrener.png";
            enemyObjFile = "enemyTrener.obj";
            enemyAnimFile = "enemyTrener.anm2";
            enemyAnimKey = "2";
            ringImageName = "ring.png";

            damageEffectNames[0] = "d1";
            damageEffectNames[1] = "d6";
            damageEffectNames[2] = "d2";
            damageEffectNames[3] = "d5";
            damageEffectNames[4] = "d3";

            damage = 5;
            idleBetweenMoves = 3500;
            specialAttackInterval = 10000;

            enemyName = Assets.getText(40);
            attackChance = 20;
            counterChance = 100;

            setMoveData((byte) 0, new int[] {
                    70, 0, -1, 85, -1, 0, 60, -1, 0, 0, 0, 0
                }, new int[] {
                    3, 0, -100, 0, 3, 100
                });
            setMoveData((byte) 1, new int[] {
                    70, 0, -1, 85, -1, 0, 60, -1, 0, 0, 0, 0
                }, new int[] {
                    2, 0, -100, 0, 3, 100
                });
            setMoveData((byte) 2, new int[] {
                    55, 0, 1, 85, -1, 0, 80, -1, 0, 0, -1, 0
                }, new int[0]);
            setMoveData((byte) 3, new int[] {
                    55, 0, 1, 85, -1, 0, 40, -1, 0, 0, -1, 0
                }, new int[0]);

            nextMove = -1;
            lastMoveIndex = -1;
            idleSince = timeFromStartup;
            break;

        case 6:
            enemyImageFile = "enemyPapa.png";
            enemyObjFile = "enemyPapa.obj";
            enemyAnimFile = "enemyPapa.anm2";
            enemyAnimKey = "3";
            ringImageName = "ring2.png";

            damageEffectNames[0] = "d1";
            damageEffectNames[1] = "d6";
            damageEffectNames[2] = "d2";
            damageEffectNames[3] = "d5";
            damageEffectNames[4] = "d3";

            damage = 10;
            idleBetweenMoves = 5000;
            specialAttackInterval = 15000;

            enemyName = Assets.getText(38);
            attackChance = 70;
            counterChance = 80;

            setMoveData((byte) 0, new int[] {
                    80, 0, -1, 25, -1, 0, 10, -1, 0, 0, 0, 0
                }, new int[0]);
            setMoveData((byte) 1, new int[] {
                    80, 0, -1, 25, -1, 0, 10, -1, 0, 0, 0, 0
                }, new int[0]);
            setMoveData((byte) 2, new int[] {
                    80, 0, 1, 25, -1, 0, 10, -1, 0, 0, -1, 0
                }, new int[0]);
            setMoveData((byte) 3, new int[] {
                    80, 0, 1, 25, -1, 0, 10, -1, 0, 0, -1, 0
                }, new int[0]);

            nextMove = -1;
            lastMoveIndex = -1;
            idleSince = timeFromStartup;
            break;

        case 7:
            enemyImageFile = "enemyNG1.png";
            enemyObjFile = "enemyNG1.obj";
            enemyAnimFile = "enemyNG1.anm2";
            enemyAnimKey = "4";
            ringImageName = "ring2.png";

            damageEffectNames[0] = "d1";
            damageEffectNames[1] = "d6";
            damageEffectNames[2] = "d2";
            damageEffectNames[3] = "d5";
            damageEffectNames[4] = "d3";

            damage = 5;
            idleBetweenMoves = 4000;
            specialAttackInterval = 10000;

            enemyName = Assets.getText(41);
            attackChance = 30;
            counterChance = 90;

            // Rows 0 and 1 carry 0 at index 10, so after blocking each raises its own attack
            // chance (index 3) by 100 for 5 s.
            setMoveData((byte) 0, new int[] {
                    85, 0, -1, 80, -1, 0, 0, -1, 0, 0, 0, 0
                }, new int[] {
                    0, 3, 100, 0, 5, 100
                });
            setMoveData((byte) 1, new int[] {
                    70, 0, -1, 80, -1, 0, 80, -1, 0, 0, 0, 0
                }, new int[] {
                    1, 3, 100, 0, 5, 100
                });
            setMoveData((byte) 2, new int[] {
                    70, 0, 1, 80, -1, 0, 80, -1, 0, 0, -1, 0
                }, new int[] {
                    2, 3, 100, 0, 5, 100
                });
            setMoveData((byte) 3, new int[] {
                    50, 0, 1, 80, -1, 0, 0, -1, 0, 0, -1, 0
                }, new int[] {
                    3, 3, 100, 0, 5, 100
                });

            nextMove = -1;
            lastMoveIndex = -1;
            idleSince = timeFromStartup;
            break;

        default:
            break;
        }

        // The enemy name is pre-rendered only if it fits frame 6; otherwise drawStatusBars scrolls
        // it.
        if ((enemyNameWidth = Assets.textWidth(enemyName, 0)) <= image.frames[6].width) {
            enemyNameImage = Assets.renderText(enemyName, 863488, 0);
        }

        Assets.loadObjects(enemyObjFile);
        Assets.setImage(enemyObjFile, enemyImageFile, Assets.loadImage(enemyImageFile));
        Assets.loadAnimation(enemyAnimFile);

        resetRound();

        AnimInfo ai;
        int bx;
        int by;

        // locatorOffsets holds, for each frame 0 to frameCount of idle animation 1, the face
        // object's x and y offset from the locator, two ints per frame, which drawMove reads by
        // frame.
        ai = Assets.getAnim(enemyAnimFile, "1", false);
        int face = Assets.getObjectId(enemyAnimFile, "1", OBJ_LBL_FACE, false);
        int locator = Assets.getObjectId(enemyAnimFile, "1", OBJ_LBL_LOCATOR, false);
        locatorOffsets = new int[(ai.frameCount + 1) << 1];

        for (int i = 0, ci = 0; ci < locatorOffsets.length; ++i, ci += 2) {
            Assets.interpolate(ai.data, ai.data, locator, locator, 0, i, 0, Assets.interpolation);
            bx = Assets.result;
            Assets.interpolate(ai.data, ai.data, locator, locator, 1, i, 0, Assets.interpolation);
            by = Assets.result;
            Assets.interpolate(ai.data, ai.data, face, face, 0, i, 0, Assets.interpolation);
            locatorOffsets[ci] = Assets.result - bx;
            Assets.interpolate(ai.data, ai.data, face, face, 1, i, 0, Assets.interpolation);
            locatorOffsets[ci + 1] = Assets.result - by;
        }

        // Block flash positions come from frame 0 of enemy animations 5 to 8: the block zone's
        // offset from the locator, added to the enemy position.
        String anim = "5";
        ai = Assets.getAnim(enemyAnimFile, anim, false);
        int objId = Assets.getObjectId(enemyAnimFile, anim, OBJ_ZONE_BLOCK, false);
        locator = Assets.getObjectId(enemyAnimFile, anim, OBJ_LBL_LOCATOR, false);
        Assets.interpolate(ai.data, ai.data, locator, locator, 0, 0, 0, Assets.interpolation);
        bx = Assets.result;
        Assets.interpolate(ai.data, ai.data, locator, locator, 1, 0, 0, Assets.interpolation);
        by = Assets.result;
        Assets.interpolate(ai.data, ai.data, objId, objId, 0, 0, 0, Assets.interpolation);
        enemyBlockX1 = enemyX + Assets.result - bx;
        Assets.interpolate(ai.data, ai.data, objId, objId, 1, 0, 0, Assets.interpolation);
        enemyBlockY1 = enemyY + Assets.result - by;

        anim = "6";
        ai = Assets.getAnim(enemyAnimFile, anim, false);
        objId = Assets.getObjectId(enemyAnimFile, anim, OBJ_ZONE_BLOCK, false);
        locator = Assets.getObjectId(enemyAnimFile, anim, OBJ_LBL_LOCATOR, false);
        Assets.interpolate(ai.data, ai.data, locator, locator, 0, 0, 0, Assets.interpolation);
        bx = Assets.result;
        Assets.interpolate(ai.data, ai.data, locator, locator, 1, 0, 0, Assets.interpolation);
        by = Assets.result;
        Assets.interpolate(ai.data, ai.data, objId, objId, 0, 0, 0, Assets.interpolation);
        enemyBlockX2 = enemyX + Assets.result - bx;
        Assets.interpolate(ai.data, ai.data, objId, objId, 1, 0, 0, Assets.interpolation);
        enemyBlockY2 = enemyY + Assets.result - by;

        anim = "7";
        ai = Assets.getAnim(enemyAnimFile, anim, false);
        objId = Assets.getObjectId(enemyAnimFile, anim, OBJ_ZONE_BLOCK, false);
        locator = Assets.getObjectId(enemyAnimFile, anim, OBJ_LBL_LOCATOR, false);
        Assets.interpolate(ai.data, ai.data, locator, locator, 0, 0, 0, Assets.interpolation);
        bx = Assets.result;
        Assets.interpolate(ai.data, ai.data, locator, locator, 1, 0, 0, Assets.interpolation);
        by = Assets.result;
        Assets.interpolate(ai.data, ai.data, objId, objId, 0, 0, 0, Assets.interpolation);
        enemyBlockX3 = enemyX + Assets.result - bx;
        Assets.interpolate(ai.data, ai.data, objId, objId, 1, 0, 0, Assets.interpolation);
        enemyBlockY3 = enemyY + Assets.result - by;

        anim = "8";
        ai = Assets.getAnim(enemyAnimFile, anim, false);
        objId = Assets.getObjectId(enemyAnimFile, anim, OBJ_ZONE_BLOCK, false);
        locator = Assets.getObjectId(enemyAnimFile, anim, OBJ_LBL_LOCATOR, false);
        Assets.interpolate(ai.data, ai.data, locator, locator, 0, 0, 0, Assets.interpolation);
        bx = Assets.result;
        Assets.interpolate(ai.data, ai.data, locator, locator, 1, 0, 0, Assets.interpolation);
        by = Assets.result;
        Assets.interpolate(ai.data, ai.data, objId, objId, 0, 0, 0, Assets.interpolation);
        enemyBlockX4 = enemyX + Assets.result - bx;
        Assets.interpolate(ai.data, ai.data, objId, objId, 1, 0, 0, Assets.interpolation);
        enemyBlockY4 = enemyY + Assets.result - by;

        // The ring background goes into logo: loaded when none is held, or when this level uses a
        // different ring from the previous one.
        if (logo == null) {
            logo = Assets.loadImage(ringImageName);
            return;
        }

        if (ring != null && !ring.equals(ringImageName)) {
            logo = Assets.loadImage(ringImageName);
        }
    }

    /**
     * Tutorial baseline for all four rows: 30 block chance, no counter after a block, no idle
     * attacks, no timed effects and no taunt.
     */
    private static final void resetMoves() {
        timedEffects = null;
        specialAttackInterval = -1;
        moveData[0][0] = 30;
        moveData[0][6] = 0;
        moveData[0][3] = 0;
        moveData[0][11] = 0;
        moveData[1][0] = 30;
        moveData[1][6] = 0;
        moveData[1][3] = 0;
        moveData[1][11] = 0;
        moveData[2][0] = 30;
        moveData[2][6] = 0;
        moveData[2][3] = 0;
        moveData[2][11] = 0;
        moveData[3][0] = 30;
        moveData[3][6] = 0;
        moveData[3][3] = 0;
        moveData[3][11] = 0;
    }

    /**
     * Restores the enemy for a new round. currentMove is forced to idle first so startMove's guard
     * against unfinished attacks cannot refuse the reset.
     */
    private static final void resetRound() {
        failCount = 0;
        timedEffects = null;
        enemyHp = 100;
        enemyHpBar = null;
        idleSince = lastSwitchTime = timeFromStartup;
        currentMove = 1;
        startMove((byte) 1);
    }

    /**
     * Stores row with the effects appended from index 12 and their count at index 11; rows are 12
     * entries long, so effects land right after them. Without effects index 11 keeps the value
     * given in row.
     */
    private static final void setMoveData(byte slot, int[] row, int[] effects) {
        moveData[slot] = new int[row.length + effects.length];

        System.arraycopy(row, 0, moveData[slot], 0, row.length);

        if (effects.length > 0) {
            moveData[slot][11] = effects.length / 6;

            System.arraycopy(effects, 0, moveData[slot], 12, effects.length);
        }
    }

    /**
     * Maps a moveData row index to its attack move, 0..3 to 5..8; anything else gives -1, which
     * startMove ignores.
     */
    private static final byte mapDirection(int direction) {
        switch (direction) {
        case 0:
            return 5;

        case 1:
            return 6;

        case 2:
            return 7;

        case 3:
            return 8;

        default:
            return -1;
        }
    }

    /**
     * Switches sound, relabels the pause menu, and when enabling restarts sound for the screen:
     * sound 1 during the intro movie, 0 on the menu and in the rest of the fight.
     */
    private static final void setSound(boolean enabled) {
        SoundManager.setEnabled(enabled);

        if (panels != null && panels[1] != null) {
            panels[1].setItems(getMenuItems((byte) 1));
        }

        if (enabled) {
            switch (state[0]) {
            case 4:
                SoundManager.play(0);
                return;

            case 5:
                if (state[1] == 15) {
                    SoundManager.play(1);
                    return;
                }
                SoundManager.play(0);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Acts on the selected id of panel, dispatching by the panel's own id: 0 main menu, 1 pause
     * menu, 2 options.
     */
    private static final void handleButton(Panel panel) {
        switch (panel.getId()) {
        case 0:
            switch (panel.getSelected()) {
            // New game: confirm first if progress would be lost, start at once if the tutorial was
            // seen, otherwise offer the tutorial.
            case 0:
                if (progress != 0) {
                    setState(1, (byte) 17);
                } else if (seenEnding) {
                    progress = 0;
                    setState(0, (byte) 6);
                } else {
                    setState(1, (byte) 18);
                }
                break;

            case 1:
                setState(0, (byte) 6);
                break;

            case 2:
                inChallenge = true;
                dialog = null;
                challengeStep = 0;
                setState(0, (byte) 6);
                break;

            case 3:
                setState(1, (byte) 21);
                break;

            case 4:
                setState(1, (byte) 20);
                break;

            case 5:
                setState(1, (byte) 23);
                break;

            // The bonus dialog opens with step 6 in state[2], which the menu update handles like
            // step 0.
            case 6:
                setState(1, (byte) 22);
                setState(2, (byte) 6);
                break;

            case 7:
                try {
                    if (owner.platformRequest(null)) {
                        running = false;
                    }
                } catch (Exception e) {
                    dialog = new Dialog(menuImage, nMainFrameWidth, Assets.percent(nMainFrameHeight, 85), Assets.getText(31), null, 0);
                    dialog.setText(Assets.getText(5), 0);
                    dialog.setButtons(true, true);
                    dialog.show(timeFromStartup + pauseTimeout);
                }
                break;

            default:
                break;
            }
            break;

        case 1:
            switch (panel.getSelected()) {
            // Leaving to the menu sets the popup's exit code and hides it; the screen change has
            // already stopped sound.
            case 1:
                setState(0, (byte) 4);
                popup.setExitCode((byte) 1);
                popup.hide(timeFromStartup + pauseTimeout);
                break;

            // Toggles also relabel the options panel when it exists, so both menus show the same
            // on or off text.
            case 2:
                setSound(!SoundManager.isEnabled());

                if (panels[2] != null) {
                    panels[2].setItems(getMenuItems((byte) 2));
                }

                panels[1].setItems(getMenuItems((byte) 1));
                break;

            case 3:
                vibrationEnabled = !vibrationEnabled;

                if (panels[2] != null) {
                    panels[2].setItems(getMenuItems((byte) 2));
                }

                panels[1].setItems(getMenuItems((byte) 1));
                break;

            case 4:
                popup.hide(timeFromStartup + pauseTimeout);
                break;

            default:
                break;
            }
            break;

        case 2:
            switch (panel.getSelected()) {
            case 0:
                setSound(!SoundManager.isEnabled());
                break;

            case 1:
                vibrationEnabled = !vibrationEnabled;
                break;

            default:
                break;
            }
            panels[2].setItems(getMenuItems((byte) 2));
            panels[1].setItems(getMenuItems((byte) 1));
            break;

        default:
            break;
        }
    }

    /**
     * Starts a linear gauge animation from the current value to value at 12 percent of 320, 38
     * units per second, negated when falling; a full drain from 100 takes about 2.6 s.
     */
    private static final void startGaugeAnim(int value) {
        gaugeFrom = gauge;
        gaugeTo = value;
        gaugeAnimStart = timeFromStartup;
        gaugeStep = Assets.percent(320, 12);
        if (gaugeTo < gaugeFrom) {
            gaugeStep = -gaugeStep;
        }
    }

    /**
     * Turns a key code into a game code. Soft keys -6 and -7 (by absolute value) and the * and #
     * keys come first. Digit keys skip getGameAction and use the fallback, where 2, 8, 4, 6 and 5
     * give the Canvas UP, DOWN, LEFT, RIGHT and FIRE values 1, 6, 2, 5, 8. Other keys use
     * getGameAction, and an unmapped key returns its own code.
     */
    private int mapKey(int key) {
        int code = 0;

        int absKey;
        if ((absKey = Math.abs(key)) == Math.abs(-6) || key == 42) {
            return 9;
        }
        if (absKey == Math.abs(-7) || key == 35) {
            return 10;
        }
        if (key < 48 || key > 57) {
            try {
                code = getGameAction(key);
            } catch (Exception e) {}
        }

        if (code == 0) {
            switch (key) {
            case '2':
                code = 1;
                break;

            case '8':
                code = 6;
                break;

            case '4':
                code = 2;
                break;

            case '6':
                code = 5;
                break;

            case '5':
                code = 8;
                break;

            default:
                code = key;
                break;
            }
        }

        return code;
    }

    /**
     * Called when the canvas is hidden and by the pause key. Only the fight pauses, and it opens
     * the pause popup unless a dialog is already open; on other screens paused is set and cleared
     * at once. Sound stops either way, and the loop unpauses once the popup closes.
     */
    protected final synchronized void hideNotify() {
        if (!paused) {
            paused = true;
            switch (state[0]) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                paused = false;
                break;

            default:
                if (dialog != null && dialog.getState() != 1) {
                    break;
                }

                popup.show(timeFromStartup + pauseTimeout);
                break;
            }
        }

        SoundManager.stop();
    }

    /**
     * Sound resumes when shown, but a paused fight stays paused until the pause popup is closed.
     */
    protected final void showNotify() {
        SoundManager.resume();
    }

    /**
     * Replaces the store with one five-byte record: sound, vibration, progress, tutorial seen,
     * bonus flag, in the order run reads them. Deleting first keeps the store at the single record
     * run reads. Failures are swallowed.
     */
    private static final void saveProgress() {
        try {
            RecordStore.deleteRecordStore("db_nvka_save");
        } catch (RecordStoreException e) {
            // Ignore errors during deletion (store may not exist)
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("db_nvka_save", true);
            byte[] buf = new byte[5];
            buf[0] = (byte) (SoundManager.isEnabled() ? 1 : 0);
            buf[1] = (byte) (vibrationEnabled ? 1 : 0);
            buf[2] = progress;
            buf[3] = (byte) (seenEnding ? 1 : 0);
            buf[4] = (byte) (bonusUnlocked ? 1 : 0);

            store.addRecord(buf, 0, buf.length);
        } catch (Exception e) {
            // Game save errors are non-critical, continue execution
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e2) {
                    // Ignore close errors
                }
            }
        }
    }

    protected final synchronized void pointerPressed(int x, int y) {}

    protected final synchronized void pointerReleased(int x, int y) {}

    /**
     * Ends the loop after its current pass; run then saves and destroys the app.
     */
    public static void stopRunning() {
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Loads logo image number logoIndex, releasing the previous image first.
     */
    private static void loadLogo() {
        logo = null;
        logo = Assets.loadImage(LBL_LOGO_SHAMROCK + logoIndex + ".png");
    }

    /**
     * While set, loadLevel always loads the first level, a won fight leads to the bonus dialog,
     * and the main menu lists the bonus item instead of Continue.
     */
    private static boolean bonusUnlocked = false;
    private static Midlet owner;
    private static boolean running;
    /**
     * Handshake with paint: false while a frame waits to be drawn.
     */
    private static boolean frameReady;
    /**
     * Freezes game time; set by hideNotify and the lost dialog, cleared by the loop once the pause
     * popup is closed.
     */
    private static boolean paused;
    private static int nMainLastQueuedKey;
    private static int nMainLastQueuedReleasedKey;
    /**
     * Percentage of wall time that becomes game time; 50 during the special.
     */
    private static int gameSpeed = 100;
    private static long startupTimestamp;
    /**
     * Game time in ms, the clock for every timer, animation and state stamp.
     */
    private static long timeFromStartup;
    /**
     * Wall time withheld from game time by pauses and slow motion; dialogs animate on
     * timeFromStartup plus this.
     */
    private static long pauseTimeout;
    private static long currentTime;
    private static long lastHitTime;
    private static byte logoIndex;
    private static final String[] sfxNames = {
        "main-title", "nachalo", "gong", "pobeda", "porajenie"
    };
    private static final SoundManager sound = new SoundManager();
    /**
     * 0 main menu, 1 pause menu, 2 options, 3 sound prompt.
     */
    static Panel[] panels = new Panel[4];
    /**
     * The pause menu dialog, built once during startup loading.
     */
    private static Dialog popup;
    private static Dialog dialog;
    private static boolean inChallenge = false;
    /**
     * Tutorial step: 0 to 4, then 40 and -87.
     */
    private static int challengeStep;
    /**
     * Level numbers in play order; progress indexes it.
     */
    private static final byte[] levelOrder = {
        1, 5, 6, 7, 4, 2
    };
    /**
     * Game time at which the round clock started, pushed forward by minigame and animation time.
     */
    private static long stageStartTime;
    private static Image headerImage;
    private static Image enemyNameImage;
    private static int headerTextWidth;
    private static int titleTextWidth;
    private static int hintTextWidth;
    /**
     * Three levels: screen, sub-state, step. During loading screens level 1 holds the percentage.
     */
    private static byte[] state = new byte[3];
    private static long[] stateTimestamps = new long[state.length];
    /**
     * Player stance, 1 or 2: it picks which moveData rows punches use and which enemy attacks a
     * block stops.
     */
    private static byte side;
    /**
     * Last player action (2 or 3 for punches, -1 none) and its game time; they drive the punch
     * cooldown and the 450 ms spacing of combo attacks.
     */
    private static byte lastAction;
    private static long lastActionTime;
    private static int playerHealth;
    private static int gauge;
    /**
     * Round counter within a fight, raised on each time-out.
     */
    private static int comboCount;
    /**
     * Times the player's health has hit zero in this fight; picks the health restored after the
     * minigame.
     */
    private static int difficulty;
    private static byte[] attackSequence;
    private static int sequenceIndex;
    private static String ringImageName;
    private static String enemyName;
    private static String enemyAnimKey;
    private static int enemyNameWidth;
    private static int enemyHp;
    private static int damage;
    private static byte currentLevel = 1;
    private static AnimInfo enemyAnim;
    private static int locatorId;
    private static int faceId;
    private static String enemyAnimFile;
    private static String animName;
    private static String enemyImageFile;
    private static String enemyObjFile;
    /**
     * Enemy move code, as listed at startMove.
     */
    private static byte currentMove;
    private static long moveStartTime;
    private static boolean moveDone;
    private static boolean blockEffectDone;
    private static String hitEffect;
    private static boolean hitEffectDone;
    private static int[] locatorOffsets;
    private static String[] damageEffectNames;
    private static boolean[] damageEffectShown;
    private static int hitCount;
    /**
     * Enemy knockdowns this round.
     */
    private static int failCount;
    private static int attackChance;
    private static int counterChance;
    /**
     * Outcome flag shared by the balance minigame (player held the target) and the knockdown
     * sequence (enemy may recover).
     */
    private static boolean counterHit;
    /**
     * Four rows per level for the side-1 left and right and side-2 left and right punches, laid
     * out as noted in loadLevel.
     */
    private static int[][] moveData;
    private static long idleSince;
    private static long lastSwitchTime;
    /**
     * Row index of a queued counterattack, -1 when none.
     */
    private static byte nextMove;
    private static int lastMoveIndex;
    private static int idleBetweenMoves;
    private static int specialAttackInterval;
    /**
     * Copy of the active row's effect block, six ints per effect; a move index of -1 marks an
     * effect not applied or already reverted.
     */
    private static int[] timedEffects;
    private static long timedEffectsStart;
    /**
     * Set when the current fight sub-state may end.
     */
    private static boolean ready;
    private static final String[] hitEffectNames = {
        "3r", "1r"
    };
    private static long swayVelocity;
    private static long swayAcceleration;
    private static long swayStart;
    private static long swayStartVelocity;
    /**
     * Balance minigame motion in thousandths of a pixel and ms; 160000 is the screen centre.
     */
    private static long swayStartOffset;
    private static long swayOffset = 0L;
    private static Rect frameA;
    private static Rect frameB;
    private static int frameIndexA;
    private static int frameIndexB;
    private static long lastOkTime = 0L;
    private static boolean inTarget = false;
    private static int missCount;
    private static int moveSpeed;
    private static int introOffset;
    /**
     * x, y pairs of a damped shake for the hit sub-state.
     */
    private static final byte[] shakeOffsets = new byte[] {
        9, -7, -8, 6, 7, -5, -6, 4, 5, -3, -4, 2, 3, -1, -2, 0, 1, -1
    };
    private static int offsetIndex = 0;
    private static int timerWidth;
    /**
     * Unlit and lit interface frame ids for each gauge step marker.
     */
    private static short[] buttonIds;
    private static int gaugeFrom;
    private static int gaugeTo;
    private static int gaugeStep;
    private static long gaugeAnimStart;
    /**
     * The full-screen image of the current screen: logo, menu cover or ring.
     */
    private static Image logo;
    private static Image playerHpBar;
    private static Image enemyHpBar;
    private static Image gaugeBar;
    private static Image spareImage;
    private static Image titleImage;
    private static int enemyX;
    private static int enemyY;
    private static int handBaseY;
    private static int leftKickDx;
    private static int rightKickDx;
    private static int leftKickY;
    private static int rightKickY;
    private static int leftBlockDx;
    private static int rightBlockDx;
    private static int leftBlockY;
    private static int rightBlockY;
    private static int enemyBlockX1;
    private static int enemyBlockX2;
    private static int enemyBlockY1;
    private static int enemyBlockY2;
    private static int enemyBlockX3;
    private static int enemyBlockX4;
    private static int enemyBlockY3;
    private static int enemyBlockY4;
    private static int[] stepOffsets;
    /**
     * Interface sprite sheet; every frame index used with it follows its fixed layout.
     */
    private static SpriteSheet image;
    private static SpriteSheet minigameImage;
    private static SpriteSheet menuImage;
    private static boolean vibrationEnabled = true;
    private static boolean seenEnding = false;
    /**
     * Index into levelOrder of the next level to play.
     */
    private static byte progress = 0;

    /**
     * All layout uses this fixed 320x240 size, and many positions use 160 and 120 directly as the
     * centre.
     */
    private static final int nMainFrameWidth = 320;
    private static final int nMainFrameHeight = 240;
    /**
     * Loading screens use state[1] as their percentage through this alias.
     */
    private static final int STATE_OFFSET = 1;
    private static final int SCROLL_SPEED = 10;
    /**
     * Round time limit, 120 s of game time.
     */
    private static final int DUEL_TIME_LIMIT = 120000;
    private static final String LBL_IMG_OBJ = "gfx.obj";
    private static final String LBL_INTERFACE_PNG = "interface.png";
    private static final String LBL_HANDS_PNG = "hands.png";
    private static final String LBL_BOOM_PNG = "boom.png";
    private static final String LBL_MENU_PNG = "menu.png";
    private static final String LBL_FONT_OBJ = "font.obj";
    private static final String LBL_FONT_PNG = "font.png";
    private static final String LBL_MINIGAME_PNG = "minigame.png";
    private static final String LBL_123_PNG = "123b.png";
    private static final String LBL_KO_PNG = "ko.png";
    private static final String LBL_TEXTS_STR = "en";
    private static final String LBL_VS_MOV_2 = "vs.mov2";
    private static final String LBL_GIRL_OBJ = "girleRound.obj";
    private static final String LBL_GIRL_PNG = "girl2.png";
    private static final String OBJ_ZONE_KICK = "kick";
    private static final String OBJ_ZONE_BLOCK = "block";
    private static final String OBJ_LBL_FACE = "FACE";
    private static final String OBJ_LBL_LOCATOR = "LOCATOR";
    private static final String LBL_LOGO_SHAMROCK = "logo_shamrock";
    private static final String LBL_COVER_PNG = "cover.png";
}
