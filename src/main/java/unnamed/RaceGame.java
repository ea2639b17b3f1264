/*
 * Runs a two-player court rally game on a MIDP canvas. The constructor restores options, the
 * high-score table and save-slot labels from stored preferences, and createView builds the menu
 * view with its bitmap fonts. update advances a tick-driven state machine covering the intro,
 * serve wait, rally, hit, landing, between-round pause, message, announcement and level-complete
 * states, and paint reads the same state to draw the court, strikers, ball, minimap and overlays.
 * playerOne aims through keyPressed, playerTwo through the random reply logic in update, and
 * onFire puts each hit into state 4, where update picks the landing point and swaps the strikers.
 * Menu, dialog and form callbacks start levels, load and save slots, record high scores and save
 * options on exit, while image groups are loaded and released as play moves between the intro
 * screens and the court.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * As the CommandListener it only receives the high-score name form built in handleDialog.
 */
public final class RaceGame extends BaseCanvas implements CommandListener {

    /**
     * Screen offset added by project; the constructor sets it to (120, 282), which is where
     * perspective places points around the world origin.
     */
    private long originX;
    private long originY;
    /**
     * Horizontal camera offset in court pixels, subtracted in paint and kept within 0..240 minus
     * the screen width by update.
     */
    private int scrollX;
    /**
     * Thirteen aim points (x, y) built by initTrajectories: 0..8 form a 3 by 3 grid and 9..12 lie
     * outside it.
     */
    public long[][] trajectories;
    public TextRenderer mainFont;
    public TextRenderer digitFont;
    public TextRenderer labelFont;
    /**
     * Stored preferences holding the option flags, high scores and slot levels; written back on
     * exit and by saveSlot.
     */
    private QueryString prefs;
    /**
     * Index into each striker's points array; startLevel sets it to 0 and each finished
     * between-round pause adds one.
     */
    private int round;
    public int level;
    /**
     * Running total across levels; showLevelComplete adds to it and playSlot restores it from a
     * saved profile.
     */
    public int score;
    /**
     * Six rows of three values, one per avatar index 0..5, in the same order as playerNames and
     * countryCodes.
     */
    public int[][] characterStats;
    public String[] playerNames;
    public String[] countryCodes;
    /**
     * -1 when no event is on the court; otherwise update sets it to a frame of targetImage that is
     * drawn at eventPosition.
     */
    public int pendingEvent;
    /**
     * Position of the current event as x, y and height, taken from trajectory() so it is a fresh
     * array each time.
     */
    public long[] eventPosition;
    /**
     * Counts rally ticks to decide when an event appears and when it is removed.
     */
    private int eventTimer;
    /**
     * Each one-time hint is shown at most once until onShow clears the flags; playSlot sets them
     * so a loaded game skips them.
     */
    private boolean keyHintShown;
    private boolean eventHintShown;
    /**
     * Text for the top banner, shown while statusTimer is above zero and labels are on.
     */
    private String statusText;
    private int statusTimer;
    /**
     * While above zero, keyPressed mirrors the chosen target and paint shows icon frame 3; update
     * counts it down by one per tick.
     */
    public long confusionTimer;
    /**
     * While above zero, paint shows icon frame 2 and state 4 displays the landing point number for
     * unmirrored hitters.
     */
    public long hintTimer;
    public String hintText;
    /**
     * Ticks left for the hint banner at y 20.
     */
    public int hintVisibleTimer;
    /**
     * Court images from loadGameImages, cleared again by releaseGameImages.
     */
    private Image bannerImage;
    public Image selectArrowsImage;
    private Image backgroundImage;
    private Image labelImage;
    private Image roadImage;
    private Image roadEdgeImage;
    private Image hillImage;
    private Image digitsImage;
    private Image numberImage;
    private Image scoreImage;
    /**
     * Intro and between-round images from loadSpriteImages; releaseSpriteImages clears them.
     */
    private Image carImage;
    private Image crowdImage;
    private Image wheelImage;
    private Image targetImage;
    private Image arrowImage;
    /**
     * Avatar portraits in 3 columns and 2 rows: avatar i sits in column i % 3 and in row 0 when i
     * is below 3, else row 1, so avatar 4 is column 1, row 1.
     */
    public Image spriteSheet;
    /**
     * Play images from loadPlayImages, used while strikers and the ball are on the court;
     * releasePlayImages clears them.
     */
    public Image playerOneImage;
    public Image playerTwoImage;
    public Image strikerShadowImage;
    public Image ballImage;
    public Image ballShadowImage;
    private Image flagImage;
    private Image leftRailImage;
    private Image rightRailImage;
    public SplashScreen gameView;
    public MenuScreen menu;
    public PagedText helpBox;
    public PagedText hallOfFame;
    public PagedText messageBox;
    public PagedText announcement;
    public PagedText infoBox;
    public Dialog levelCompleteDialog;
    public CharacterSelectScreen characterSelect;
    public SoundPlayer2 soundPlayer;
    public StringTable strings;
    public Striker playerOne;
    public Striker playerTwo;
    private Striker currentStriker;
    private Striker otherStriker;
    public Projectile ball;
    /**
     * Values used here: 0 intro, 1 between rounds, 2 serve wait, 3 rally, 4 a hit just made, 5
     * ball landed, 6 level-complete dialog, 7 message box, 8 announcement. update has no branch
     * for 6 or 7, so play is frozen there.
     */
    private int gameState;
    /**
     * State to return to when the message box or announcement closes.
     */
    private int savedState;
    /**
     * Avatar whose portrait the announcement shows, and the x where it is drawn.
     */
    private int announceIndex;
    private int announceX;
    private int announceTimer;
    /**
     * Tick counter shared by states 0, 1, 2 and 5; each branch sets it back to 0 when it leaves
     * the state.
     */
    private int stateTimer;
    private Random random;
    /**
     * Level stored in each of the three save slots; 0 marks an empty slot.
     */
    public int[] slotScores;
    /**
     * Row of the high-score table that the name form will fill.
     */
    private int insertIndex;
    /**
     * Number of valid rows in entryScores and entryNames, at most ten, sorted from highest score
     * down.
     */
    private int entryCount;
    private int[] entryScores;
    private String[] entryNames;
    private boolean soundOn;
    private boolean hintsOn;
    private boolean labelsOn;
    private boolean minimapOn;
    private boolean resourcesFreed;
    /**
     * Id taken from a server reply by handleResponse.
     */
    public int userId;

    /**
     * Reads stored options, high scores and slot labels, then loads text and images and creates
     * the ball and both strikers, with playerOne serving first.
     */
    public RaceGame(MIDlet midlet) {
        super(midlet);
        random = new Random();
        level = 1;
        // -1 means no event is on the court.
        pendingEvent = -1;
        eventPosition = new long[3];
        // Options default to on; the checks below turn one off only for a stored 0, so a missing
        // key keeps the default.
        soundOn = true;
        hintsOn = true;
        labelsOn = true;
        minimapOn = true;

        int[] layout0 = {4, 4, 4};
        int[] layout1 = {6, 3, 3};
        int[] layout2 = {3, 7, 2};
        int[] layout3 = {3, 2, 7};
        int[] layout4 = {5, 2, 5};
        int[] layout5 = {3, 5, 4};
        characterStats = new int[][] {layout0, layout1, layout2, layout3, layout4, layout5};
        playerNames = new String[] {"Abu", "Siti", "Mark", "Dean", "Lee", "Song"};
        countryCodes = new String[] {"MAS", "IND", "ENG", "DEN", "CHN", "KOR"};

        prefs = BaseCanvas.loadPrefs("Bmt");

        if (prefs.has("snd") && prefs.getInt("snd") == 0) {
            soundOn = false;
        }

        if (prefs.has("hint") && prefs.getInt("hint") == 0) {
            hintsOn = false;
        }

        if (prefs.has("lbl") && prefs.getInt("lbl") == 0) {
            labelsOn = false;
        }

        if (prefs.has("mm") && prefs.getInt("mm") == 0) {
            minimapOn = false;
        }

        // High scores are stored as hi0, hi1 and so on with names pname0, pname1; reading stops at
        // the first missing hiN, so at most ten load and any row after a gap is ignored.
        entryScores = new int[10];
        entryNames = new String[10];
        entryCount = 0;
        while (entryCount < 10) {
            String key = new StringBuffer().append("hi").append(entryCount).toString();
            if (!prefs.has(key)) {
                break;
            }

            entryScores[entryCount] = prefs.getInt(key);
            entryNames[entryCount] = prefs.getValue(new StringBuffer().append("pname").append(entryCount).toString());
            entryCount++;
        }

        // Slots without a stored key keep 0, which the menu labels and playSlot treat as empty.
        slotScores = new int[3];
        for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
            String key = new StringBuffer().append("slot").append(slotIndex).toString();
            if (prefs.has(key)) {
                slotScores[slotIndex] = prefs.getInt(key);
            }
        }

        // menu is not assigned in this constructor, so it must already be set here; selected value
        // 1 marks an option as on.
        menu.findItem(107).selectValue(soundOn ? 1 : 0);
        menu.findItem(108).selectValue(hintsOn ? 1 : 0);
        menu.findItem(109).selectValue(labelsOn ? 1 : 0);
        menu.findItem(110).selectValue(minimapOn ? 1 : 0);

        // A filled slot's menu label names the saved avatar and level, so avatar 0 saved at level
        // 3 reads Abu [Match 3].
        if (slotScores[0] != 0) {
            QueryString profile = BaseCanvas.loadPrefs("BmtPrf0");
            String label = new StringBuffer().append(playerNames[profile.getInt("avt")]).append(" [Match ").append(slotScores[0]).append("]").toString();
            menu.findItem(102).setLabel(label);
        }
        if (slotScores[1] != 0) {
            QueryString profile = BaseCanvas.loadPrefs("BmtPrf1");
            String label = new StringBuffer().append(playerNames[profile.getInt("avt")]).append(" [Match ").append(slotScores[1]).append("]").toString();
            menu.findItem(103).setLabel(label);
        }
        if (slotScores[2] != 0) {
            QueryString profile = BaseCanvas.loadPrefs("BmtPrf2");
            String label = new StringBuffer().append(playerNames[profile.getInt("avt")]).append(" [Match ").append(slotScores[2]).append("]").toString();
            menu.findItem(104).setLabel(label);
        }

        strings = new StringTable();
        // A load failure is printed and construction continues.
        try {
            strings.load(134217728);
        } catch (IOException error) {
            error.printStackTrace();
        }

        // The intro and between-round images are loaded up front; the court images wait for onShow
        // or the first intro.
        loadSpriteImages();
        originX = 120L;
        originY = 282L;
        initTrajectories();
        ball = new Projectile(this);
        playerOne = new Striker(this, true);
        playerTwo = new Striker(this, false);
        // playerOne is the first server and otherStriker the receiver.
        currentStriker = playerOne;
        otherStriker = playerTwo;

        // Only the lower bound is applied here; update also clamps the right edge.
        int halfWidth = display.getWidth() / 2;
        scrollX = ball.screenX - halfWidth;
        if (scrollX < 0) {
            scrollX = 0;
        }

        soundPlayer = new SoundPlayer2(67108864);
        if (soundOn) {
            soundPlayer.play(0);
        }

        // The poll thread starts only when the application descriptor has a Server-URL property.
        String serverUrl = midlet.getAppProperty("Server-URL");
        if (serverUrl != null) {
            new PollThread(serverUrl, this).start();
        }
    }

    /**
     * A reply is a query string; a User in it becomes the id that later requests carry.
     */
    public final void handleResponse(String reply) {
        QueryString response = new QueryString(reply);
        // Other keys in the reply are ignored, and a reply without User leaves userId as it was.
        if (response.has("User")) {
            userId = response.getInt("User");
        }
    }

    /**
     * The displayable is the high-score form and item 0 its name field. The name fills the blank
     * row that handleDialog inserted at insertIndex, then the canvas is shown again and startRound
     * goes back to the title side.
     */
    public final void commandAction(Command command, Displayable displayable) {
        TextField field = (TextField) ((Form) displayable).get(0);
        String name = field.getString();
        entryNames[insertIndex] = name;
        showForm(display);
        startRound();
    }

    /**
     * Runs once per tick: count the timers down, advance the current state, then re-centre the
     * camera on the ball.
     */
    public final void update() {
        // Each timer stops at 0, so a positive value set elsewhere lasts that many ticks.
        if (confusionTimer > 0L) {
            confusionTimer--;
        }

        if (hintTimer > 0L) {
            hintTimer--;
        }

        if (statusTimer > 0) {
            statusTimer--;
        }

        if (hintVisibleTimer > 0) {
            hintVisibleTimer--;
        }

        if (gameState == 3) {
            ball.step();
            playerOne.update();
            playerTwo.update();
            // Heights are negative above the ground, so position[2] reaching 0 means the ball has
            // landed. Horizontal speed drops to an eighth (800 becomes 100) and a vertical speed
            // of -100 starts a small bounce before state 5 rolls it out.
            if (ball.position[2] >= 0L) {
                ball.velocity[0] /= 8L;
                ball.velocity[1] /= 8L;
                ball.velocity[2] = -100L;
                gameState = 5;
            } else if (ball.velocity[2] > 0L) {
                // A faster striker looks at an earlier step: speed 3 checks the predicted height 5
                // steps ahead.
                int index = 8 - otherStriker.speed;
                // The computer side reacts only when player two is receiving and is in state 1.
                // The ball's predicted height at step 8 - speed must also be at least -1800.
                if (otherStriker == playerTwo && otherStriker.state == 1 && ball.positionAt(index) >= -1800L) {
                    boolean hit;
                    int roll = random.nextInt();
                    // After a pressed shot (timeStep set to smashTime in onFire) the chance of a reply
                    // is 1/256. Otherwise roll & 7 is 0..7, so a margin of timeStep - minTime of
                    // 0 gives 1/8 and a margin of 2 gives 3/8. A margin of 7 or more always hits
                    // and a negative margin never does.
                    if (ball.timeStep == ball.smashTime) {
                        hit = (roll & 0xff) == 255;
                    } else {
                        int chance = roll & 7;
                        hit = chance <= ball.timeStep - ball.minTime;
                    }

                    if (hit) {
                        // The computer runs to the ball's own landing target.
                        otherStriker.setTarget(ball.target[0], ball.target[1]);
                    }
                }
            }

            // After more than 120 ticks without an event a new one appears and eventTimer
            // restarts; it is removed once the timer passes 50, so an event shows for about 50
            // ticks and then none for about 70.
            eventTimer++;
            if (pendingEvent == -1 && eventTimer > 120) {
                eventTimer = 0;
                int roll = random.nextInt();
                // At level 1 the remainder is 0..24, so 24 minus it is 0..24 and the frame is
                // 0..4; remainder 7 gives 17 / 5 = 3. At level 5 the remainder is 0..20, so the
                // frame is still 0..4 but frame 0 comes only from remainder 20.
                pendingEvent = (24 - Math.abs(random.nextInt()) % (25 - level + 1)) / 5;
                // The top bits give 0..7; values above 3 move up by one, so events use grid points
                // 0..3 and 5..8 and never the centre point 4.
                int pos = roll >> 28 & 7;
                if (pos > 3) {
                    pos++;
                }

                eventPosition = trajectory(pos);
                // The event hint shows once, and showMessage pauses play until it closes.
                if (hintsOn && !eventHintShown) {
                    showMessage(strings.getString(7));
                    eventHintShown = true;
                }
            } else if (eventTimer > 50) {
                pendingEvent = -1;
            }
        } else if (gameState == 4) {
            // Returning to state 3 first lets the next tick carry on the rally with the new aim.
            gameState = 3;
            int roll = random.nextInt() & 63;
            int trajIndex;
            // With accuracy 0, the return lands in court when roll is 55 or less, 56 chances in 64.
            // Larger rolls aim at one of the four outside points 9..12 and mark the ball to be
            // called out.
            if (55 + otherStriker.accuracy >= roll) {
                // Roll 20 gives 20 & 7 = 4, moved up to grid point 5 at (-3000, 0); with accuracy
                // 0, roll 60 goes to 60 & 3 = 0, point 9 at (-33000, 15000).
                trajIndex = roll & 7;
                if (trajIndex > 3) {
                    trajIndex++;
                }

                ball.out = false;
            } else {
                trajIndex = roll & 3;
                trajIndex += 9;
                ball.out = true;
            }

            long[] aim = trajectory(trajIndex);
            // Trajectories are stored for one half only. A mirrored striker hits to the other side
            // by negating x; this does not alter the table because trajectory() returns a copy.
            if (otherStriker.mirrored) {
                aim[0] = -aim[0];
            } else if (hintTimer > 0L && !ball.out) {
                // The banner reads 1..9, one more than the grid index.
                hintText = Integer.toString(trajIndex + 1);
                hintVisibleTimer = 30;
            }

            ball.aimAt(aim[0], aim[1]);
            // After the swap, currentStriker is the one who just hit and otherStriker is the one who
            // must return it.
            swapStrikers();
        } else if (gameState == 5) {
            stateTimer++;
            // Ticks 1..7 let the ball roll on after landing, tick 8 flags an out ball, and ticks
            // 9..50 are a pause before the point is given.
            if (stateTimer < 8) {
                ball.step();
            } else if (stateTimer == 8) {
                if (ball.out) {
                    statusText = "out";
                    statusTimer = 30;
                }
            } else if (stateTimer > 50) {
                // An out ball gives the point to the receiver, so the strikers are swapped back.
                // Otherwise the last hitter, already currentStriker, scores.
                if (ball.out) {
                    swapStrikers();
                }

                // timeStep restarts at serveTime for the next serve.
                ball.timeStep = ball.serveTime;
                currentStriker.points[round]++;
                stateTimer = 0;
                // A round ends at 15 points, or at 11 or more with a lead of at least two: 11-9
                // ends it, 11-10 goes on, and 14-14 ends at 15 whatever the other score is.
                if (currentStriker.points[round] != 15 && (currentStriker.points[round] < 11 || currentStriker.points[round] < otherStriker.points[round] + 2)) {
                    // The scorer serves next and the other side is reset, with state 2 waiting
                    // before play resumes.
                    currentStriker.launch();
                    otherStriker.reset();
                    gameState = 2;
                } else {
                    // roundsWon counts rounds won. The sprite and play image sets trade places
                    // again for the between-round screen.
                    currentStriker.roundsWon++;
                    // No event carries into the next round and both strikers' meters restart.
                    pendingEvent = -1;
                    playerOne.resetMeter();
                    playerTwo.resetMeter();
                    gameState = 1;
                    releasePlayImages();
                    loadSpriteImages();
                }
            }
        } else if (gameState == 2) {
            // The serve waits 50 ticks; keyPressed can jump the timer to 50 so the very next tick
            // starts play.
            stateTimer++;
            if (stateTimer > 50) {
                stateTimer = 0;
                // out is cleared so the new rally does not inherit the last call.
                ball.out = false;
                gameState = 3;
            }
        } else if (gameState == 0) {
            stateTimer++;
            // After the 80-tick intro, this round's score restarts at 0-0. The intro sprites are
            // dropped before the play images (targets, flag, strikers) load. The first time, the game
            // images are reloaded after a collection; resourcesFreed records this and startRound
            // reverses it.
            if (stateTimer > 80) {
                stateTimer = 0;
                currentStriker.points[round] = 0;
                otherStriker.points[round] = 0;
                currentStriker.launch();
                otherStriker.reset();
                gameState = 2;
                releaseSpriteImages();
                loadPlayImages();
                if (!resourcesFreed) {
                    System.gc();
                    loadGameImages();
                    resourcesFreed = true;
                }
            }
        } else if (gameState == 1) {
            // The between-round screen lasts 80 ticks; round then moves on to the next points
            // slot.
            stateTimer++;
            if (stateTimer > 80) {
                stateTimer = 0;
                round++;
                // Two rounds won by the last scorer ends the level; otherwise the next intro
                // starts.
                if (currentStriker.roundsWon == 2) {
                    showLevelComplete();
                } else {
                    gameState = 0;
                }
            }
        } else if (gameState == 8) {
            // The announcement closes itself after 20 ticks, and onScreenClosed restores the state
            // saved when it opened.
            announceTimer++;
            if (announceTimer > 20) {
                onScreenClosed(announcement);
            }
        }

        // The court is 240 px wide; the view follows the ball and is held inside it.
        int width = display.getWidth();
        // With a 176 px screen and the ball at x 200, 200 - 88 = 112 is clamped to 240 - 176 = 64.
        scrollX = ball.screenX - width / 2;
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > 240 - width) {
            scrollX = 240 - width;
        }
    }

    /**
     * Draws the world shifted by scrollX, then the fixed overlays in screen space; the drawing
     * order decides what covers what.
     */
    public final void paint(Graphics graphics) {
        int width = display.getWidth();
        int height = display.getHeight();
        // The level-complete state draws nothing here.
        if (gameState == 6) {
            return;
        }

        graphics.setColor(51, 153, 204);
        graphics.fillRect(0, 0, width, height);
        graphics.translate(-scrollX, 0);
        drawCourt(graphics);
        // Strikers, ball and event markers are drawn only outside the intro and between-round
        // screens.
        if (gameState != 0 && gameState != 1) {
            boolean hasEvent = pendingEvent != -1;
            // An event with positive y lies behind the ball and strikers and is drawn first; one
            // at y 0 or below is drawn last, in front. Grid row 0 (y 12000) is behind, rows 1 and
            // 2 are in front.
            boolean hasEventPos = eventPosition[1] > 0L;
            // A striker with greater y than the ball is drawn before it and so appears behind it;
            // the other strikers are drawn after the ball.
            boolean oneUp = playerOne.pos[1] > ball.position[1];
            boolean twoUp = playerTwo.pos[1] > ball.position[1];
            if (hasEvent && hasEventPos) {
                int[] is = project(eventPosition);
                drawTarget(graphics, pendingEvent, is[0], is[1]);
            }

            if (oneUp) {
                playerOne.draw(graphics);
            }

            if (twoUp) {
                playerTwo.draw(graphics);
            }

            // During the serve wait the ball is hidden.
            if (gameState != 2) {
                ball.paint(graphics);
            }

            if (!oneUp) {
                playerOne.draw(graphics);
            }

            if (!twoUp) {
                playerTwo.draw(graphics);
            }

            if (hasEvent && !hasEventPos) {
                int[] is = project(eventPosition);
                drawTarget(graphics, pendingEvent, is[0], is[1]);
            }

            int iconIndex = -1;
            // The confusion icon takes precedence over the hint icon. playerOneImage and flagImage
            // come from loadPlayImages, so this needs the play images loaded.
            if (confusionTimer > 0L) {
                iconIndex = 3;
            } else if (hintTimer > 0L) {
                iconIndex = 2;
            }

            if (iconIndex != -1) {
                // The icon sits above playerOne, a third of the striker image height up.
                int iconX = playerOne.screenX;
                int iconY = playerOne.screenY;
                iconY -= playerOneImage.getHeight() / 3;
                graphics.drawImage(flagImage, iconX, iconY, Graphics.BOTTOM | Graphics.LEFT);
                drawTarget(graphics, iconIndex, iconX + flagImage.getWidth() / 2, iconY - flagImage.getHeight() / 2);
            }
        }

        if (gameState == 4) {
            // While a hit is being processed, the arrow sits halfway between the hitter and the
            // ball.
            int midX = (otherStriker.screenX + ball.screenX) / 2;
            int midY = (otherStriker.screenY + ball.screenY) / 2;
            graphics.drawImage(arrowImage, midX, midY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Back to screen coordinates for the overlays.
        graphics.translate(scrollX, 0);
        if (minimapOn) {
            drawMinimap(graphics);
        }

        if (hintVisibleTimer > 0) {
            drawBanner(graphics, hintText, 20);
        }

        // The status banner needs labels on as well as time left.
        if (labelsOn && statusTimer > 0) {
            drawBanner(graphics, statusText, 2);
        }

        // During the intro a black band covers the middle: reveal stays at 10 (full height) until
        // tick 60, then shrinks, covering half the height at tick 65, and is gone by tick 70. The
        // clip keeps drawCountdown inside the band.
        if (gameState == 0) {
            int reveal;
            if ((reveal = 70 - stateTimer) > 10) {
                reveal = 10;
            }

            graphics.clipRect(0, height / 2 - height * reveal / 20, width, height * reveal / 10);
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            drawCountdown(graphics);
        } else if (gameState == 1) {
            // Between rounds the band opens instead: half the height at tick 5 and the whole
            // screen from tick 10.
            int reveal;
            if ((reveal = stateTimer) > 10) {
                reveal = 10;
            }

            graphics.clipRect(0, height / 2 - height * reveal / 20, width, height * reveal / 10);
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            drawStatus(graphics);
        } else if (gameState == 8) {
            // A 50 by 29 crop taken 5 px right and 24 px down inside the avatar's cell is drawn
            // beside the text box, over three stripes 40, 30 and 10 px tall centred on the screen.
            int frameW = spriteSheet.getWidth() / 3;
            int frameH = spriteSheet.getHeight() / 2;
            int srcX = announceIndex % 3 * frameW;
            int srcY = announceIndex < 3 ? 0 : frameH;
            int dstX = srcX + 5;
            int dstY = srcY + 24;
            graphics.setColor(13382451);
            graphics.fillRect(0, height / 2 - 20, width, 40);
            graphics.setColor(16724787);
            graphics.fillRect(0, height / 2 - 15, width, 30);
            graphics.setColor(16751001);
            graphics.fillRect(0, height / 2 - 5, width, 10);
            ImageUtils.drawImageClipped(graphics, spriteSheet, announceX, (height - 29) / 2, dstX, dstY, 50, 29);
        }
    }

    /**
     * Key codes and held-key bits both map onto the 3 by 3 aim grid; the masks equal GameCanvas's
     * UP_PRESSED 2, LEFT_PRESSED 4, RIGHT_PRESSED 32, DOWN_PRESSED 64 and FIRE_PRESSED 256.
     */
    public final void keyPressed(int code) {
        int keys = display.keyStates;
        int row = -1;
        // Aiming works only during the rally and while playerOne is not in state 3.
        if (gameState == 3 && playerOne.state != 3) {
            // Diagonal pairs are tested before single directions, so up plus left gives 0 rather
            // than 1. Keys 1..9 pick grid index key minus 1, and the centre index 4 is never
            // chosen here.
            if (code == Canvas.KEY_NUM1 || (keys & 6) == 6) {
                row = 0;
            } else if (code == Canvas.KEY_NUM3 || (keys & 34) == 34) {
                row = 2;
            } else if (code == Canvas.KEY_NUM7 || (keys & 68) == 68) {
                row = 6;
            } else if (code == Canvas.KEY_NUM9 || (keys & 96) == 96) {
                row = 8;
            } else if (code == Canvas.KEY_NUM2 || (keys & 2) == 2) {
                row = 1;
            } else if (code == Canvas.KEY_NUM4 || (keys & 4) == 4) {
                row = 3;
            } else if (code == Canvas.KEY_NUM6 || (keys & 32) == 32) {
                row = 5;
            } else if (code == Canvas.KEY_NUM8 || (keys & 64) == 64) {
                row = 7;
            }

            if (row != -1) {
                // During confusion the choice is mirrored through the centre: 0 becomes 8 and
                // 1 becomes 7.
                if (confusionTimer > 0L) {
                    row = 8 - row;
                }

                if (hintsOn && !keyHintShown) {
                    showMessage(strings.getString(6));
                    keyHintShown = true;
                }

                // Only the two values are passed on, so the table itself is not changed.
                playerOne.setTarget(trajectories[row][0], trajectories[row][1]);
            }
        } else if (gameState == 2 && (code == Canvas.KEY_NUM5 || (keys & 256) != 0)) {
            // Setting the timer to 50 ends the serve wait on the next tick.
            stateTimer = 50;
        }

        // Key 0 pauses a serve wait or rally through onHide.
        if ((gameState == 3 || gameState == 2) && code == Canvas.KEY_NUM0) {
            onHide();
        }

    }

    /**
     * Builds the menu view, loads the selection arrows and the avatar sheet, then three bitmap
     * fonts, and opens the root menu.
     */
    public final SplashScreen createView() {
        gameView = new SplashScreen(this);
        menu = gameView.menu;
        try {
            ResourcePack res = new ResourcePack(117440512);
            // Both images come from one pack: load() refills payload with the second entry before
            // it is read again.
            selectArrowsImage = Image.createImage(res.payload, 0, res.payload.length);
            res.load(117440513);
            spriteSheet = Image.createImage(res.payload, 0, res.payload.length);
        } catch (IOException error) {
            error.printStackTrace();
        }

        Image mainFontImage = null;
        Image digitFontImage = null;
        Image labelFontImage = null;

        try {
            ResourcePack[] cs;
            mainFontImage = ImageUtils.createImage((cs = ResourcePack.loadAll(4))[ResourcePack.toResourceId(67108865)]);
            digitFontImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(67108866)]);
            labelFontImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(67108867)]);
        } catch (IOException error) {
            error.printStackTrace();
        }

        // Glyph rows cover the 95 printable ASCII characters in rows of 32, 32 and 31.
        mainFont = new BitmapFont(mainFontImage, new String[] {" !\"#$%&'()*+,-./0123456789:;<=>?", "@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_", "`abcdefghijklmnopqrstuvwxyz{|}~"});
        String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String lower = "abcdefghijklmnopqrstuvwxyz";
        // The other two fonts share a layout of capitals, small letters, then digits and
        // punctuation, 26 glyphs per row.
        String digits = "0123456789.?!+-*%=:\"<>{}[]";
        digitFont = new BitmapFont(digitFontImage, new String[] {upper, lower, digits});
        labelFont = new BitmapFont(labelFontImage, new String[] {upper, lower, digits});
        // Menu text uses one font for normal items, one for the selected item and one for disabled
        // items.
        menu.normalText = digitFont;
        menu.selectedText = labelFont;
        menu.disabledText = mainFont;
        menu.setMenu(menu.rootItem);
        return gameView;
    }

    /**
     * Dispatches menu selections by item id: 100 new game, 102..104 load a slot, 105 resume, 111
     * hall of fame, 112 help, 113 info, 107..110 option toggles, 114 leave the paused match, 115
     * save and exit.
     */
    public final void handleEvent(MenuItem item) {
        if (item.itemId == 100) {
            gameView.deactivate();
            // The character select screen is created once and reused.
            if (characterSelect == null) {
                characterSelect = new CharacterSelectScreen(this);
                characterSelect.width = display.getWidth();
                characterSelect.height = display.getHeight();
            }

            push(characterSelect);
            show(characterSelect);
            return;
        }

        if (item.itemId == 102) {
            playSlot(0);
        } else if (item.itemId == 103) {
            playSlot(1);
        } else if (item.itemId == 104) {
            playSlot(2);
        } else if (item.itemId == 105) {
            onResume();
        } else if (item.itemId == 112) {
            menu.visible = false;
            // Help text is loaded only when the box is missing; onScreenClosed drops it, so every
            // opening reloads it.
            if (helpBox == null) {
                helpBox = new PagedText();
                helpBox.width = display.getWidth();
                helpBox.height = display.getHeight();

                try {
                    helpBox.loadFrom(50331649);
                } catch (IOException error) {
                    error.printStackTrace();
                }

                helpBox.renderer = mainFont;
                helpBox.refresh();
                helpBox.visible = true;
            }

            push(helpBox);
            show(helpBox);
            return;
        }

        if (item.itemId == 113) {
            menu.visible = false;
            if (infoBox == null) {
                infoBox = new PagedText();
                infoBox.width = display.getWidth();
                infoBox.height = display.getHeight();

                try {
                    infoBox.loadFrom(50331648);
                } catch (IOException error) {
                    error.printStackTrace();
                }

                infoBox.renderer = mainFont;
                infoBox.refresh();
                infoBox.visible = true;
            }

            push(infoBox);
            show(infoBox);
            // The info screen starts scrolling as soon as it is shown.
            infoBox.startScroll(20, true);
            return;
        }

        if (item.itemId == 111) {
            menu.visible = false;
            if (hallOfFame == null) {
                hallOfFame = new PagedText();
                hallOfFame.width = display.getWidth();
                hallOfFame.height = display.getHeight();
                hallOfFame.backgroundColor = 3368601;
                hallOfFame.backgroundType = 2;
                hallOfFame.renderer = mainFont;
            }

            // The text is rebuilt on each opening so new high scores appear.
            hallOfFame.setText(hallOfFameText());
            push(hallOfFame);
            show(hallOfFame);
            return;
        }

        if (item.itemId == 107) {
            // Value 1 is on; option changes stay in memory until item 115 saves them.
            soundOn = item.getSelectedValue() == 1;
            if (soundOn) {
                soundPlayer.play(0);
            } else {
                soundPlayer.stop();
            }

            return;
        }

        if (item.itemId == 108) {
            hintsOn = item.getSelectedValue() == 1;
            return;
        }

        if (item.itemId == 109) {
            labelsOn = item.getSelectedValue() == 1;
            return;
        }

        if (item.itemId == 110) {
            minimapOn = item.getSelectedValue() == 1;
            return;
        }

        if (item.itemId == 114) {
            // Leaving a paused match drops the play images, restores the title-menu items and
            // returns to the title side.
            releasePlayImages();
            menu.findItem(100).enabled = true;
            menu.findItem(101).enabled = true;
            menu.findItem(105).enabled = false;
            menu.findItem(111).enabled = true;
            menu.findItem(113).enabled = true;
            menu.findItem(114).enabled = false;
            startRound();
            return;
        }

        if (item.itemId == 115) {
            // Options and the high-score table are written to the stored preferences before the
            // application ends.
            if (soundOn) {
                soundPlayer.stop();
            }

            prefs.put("snd", soundOn ? 1 : 0);
            prefs.put("hint", hintsOn ? 1 : 0);
            prefs.put("lbl", labelsOn ? 1 : 0);
            prefs.put("mm", minimapOn ? 1 : 0);

            // Writes every current row as hiN and pnameN; slot keys are saved separately by
            // saveSlot.
            for (int index = 0; index < entryCount; index++) {
                prefs.put(new StringBuffer().append("hi").append(index).toString(), entryScores[index]);
                prefs.put(new StringBuffer().append("pname").append(index).toString(), entryNames[index]);
            }

            BaseCanvas.savePrefs("Bmt", prefs);
            midlet.notifyDestroyed();
        }

    }

    /**
     * Handles the level-complete dialog's buttons: 3 save, 4 next level, 1 acknowledge game over.
     * Any other dialog, such as the empty-slot error, returns to the menu.
     */
    public final void handleDialog(Dialog dialog, int button) {
        if (dialog == levelCompleteDialog) {
            if (button == 3) {
                Screen saveScreen = new SaveSlotScreen(this);
                saveScreen.width = display.getWidth();
                saveScreen.height = display.getHeight();

                push(saveScreen);
                show(saveScreen);
                return;
            }

            if (button == 4) {
                // The next level keeps the player's avatar.
                startLevel(playerOne.character, level + 1);
                return;
            }

            if (button == 1) {
                // insertIndex stops at the first row with a lower score, so ties go after existing
                // rows: with 500, 300, 300 a score of 300 gets index 3.
                for (insertIndex = 0; insertIndex < entryCount && score <= entryScores[insertIndex]; insertIndex++) {
                }

                // A zero score, or one not above any row of a full table, records nothing and goes
                // straight to startRound.
                if (score > 0 && insertIndex < 10) {
                    // A full table keeps ten rows; the copy below then drops the old last row,
                    // because j never reaches it.
                    if (entryCount < 10) {
                        entryCount++;
                    }

                    int[] scores = new int[entryCount];
                    String[] names = new String[entryCount];
                    int i = 0;
                    int j = 0;

                    // The new table copies old rows around the inserted one, whose name stays
                    // empty until commandAction fills it.
                    while (i < entryCount) {
                        if (i == insertIndex) {
                            scores[i] = score;
                            names[i] = "";
                            i++;
                        } else {
                            scores[i] = entryScores[j];
                            names[i] = entryNames[j];
                            i++;
                            j++;
                        }
                    }

                    entryScores = scores;
                    entryNames = names;
                    Form form = new Form("HIGHSCORE");
                    form.addCommand(new Command("OK", Command.OK, 1));
                    // Names are limited to 10 characters.
                    form.append(new TextField("Enter your name", null, 10, TextField.ANY));
                    form.setCommandListener(this);
                    showForm(form);
                    return;
                }

                startRound();
                return;
            }
        } else {
            show(menu);
        }

    }

    /**
     * Closing any of the three text screens clears all three references and returns to the menu;
     * the message box and announcement instead restore the game state saved when they opened.
     */
    public final void onScreenClosed(Screen screen) {
        super.onScreenClosed(screen);
        if (screen == helpBox || screen == hallOfFame || screen == infoBox) {
            helpBox = null;
            hallOfFame = null;
            infoBox = null;
            menu.visible = true;
            show(menu);
        } else if (screen == messageBox) {
            messageBox = null;
            gameState = savedState;
        } else if (screen == announcement) {
            announcement = null;
            announceTimer = 0;
            gameState = savedState;
        }

    }

    /**
     * Each time the canvas is shown the court images are reloaded and both one-time hints can
     * appear again.
     */
    public final void onShow() {
        super.onShow();
        loadGameImages();
        eventHintShown = false;
        keyHintShown = false;
    }

    /**
     * Only a serve wait or rally can be paused; the menu then offers resume (105) and quit (114)
     * and disables new game, 101, info and hall of fame.
     */
    public final void onHide() {
        if (gameState == 3 || gameState == 2) {
            menu.findItem(114).enabled = true;
            menu.findItem(105).enabled = true;
            menu.findItem(100).enabled = false;
            menu.findItem(101).enabled = false;
            menu.findItem(113).enabled = false;
            menu.findItem(111).enabled = false;
            super.onHide();
        }
    }

    /**
     * Undoes the menu changes made by onHide before play continues.
     */
    public final void onResume() {
        menu.findItem(114).enabled = false;
        menu.findItem(105).enabled = false;
        menu.findItem(100).enabled = true;
        menu.findItem(101).enabled = true;
        menu.findItem(113).enabled = true;
        menu.findItem(111).enabled = true;
        super.onResume();
    }

    /**
     * Goes back to the title side: if the intro path loaded the court images they are dropped and
     * memory collected, then the sprite images are reloaded and the view refreshed.
     */
    private void startRound() {
        dirty = false;
        if (resourcesFreed) {
            releaseGameImages();
            System.gc();
            resourcesFreed = false;
        }

        loadSpriteImages();
        gameView.reload();
    }

    /**
     * An empty slot shows a 60 px error dialog centred vertically; otherwise play resumes at the
     * level after the saved one, so a slot saved at level 2 starts level 3 with the saved avatar
     * and score.
     */
    private void playSlot(int slot) {
        if (slotScores[slot] == 0) {
            Dialog dialog = new Dialog(this, new int[] {1});
            dialog.posY = (display.getHeight() - 60) / 2;
            dialog.width = display.getWidth();
            dialog.height = 60;
            dialog.title = "Error";
            dialog.backgroundColor = 3368601;
            dialog.borderColor = 16777215;
            dialog.showMessage("This slot is empty.");
            push(dialog);
            show(dialog);
        } else {
            int savedLevel;
            QueryString profile;
            savedLevel = (profile = BaseCanvas.loadPrefs(new StringBuffer().append("BmtPrf").append(slot).toString())).getInt("lv");
            int avatar = profile.getInt("avt");
            score = profile.getInt("scr");
            gameView.deactivate();
            startLevel(avatar, savedLevel + 1);
            onShow();
            menu.setMenu(menu.rootItem);
            // A loaded game skips the one-time hints; this comes after onShow, which has just
            // cleared them.
            eventHintShown = true;
            keyHintShown = true;
        }
    }

    /**
     * Records the current level in the slot, updates its menu label, stores a profile with level,
     * score and avatar, and adds the slot key to the main preferences; both stores are written at
     * once.
     */
    public final void saveSlot(int slot) {
        slotScores[slot] = level;
        String label = new StringBuffer().append(playerNames[playerOne.character]).append(" [Match ").append(level).append("]").toString();
        MenuItem item;
        if (slot == 0) {
            item = menu.findItem(102);
        } else if (slot == 1) {
            item = menu.findItem(103);
        } else {
            item = menu.findItem(104);
        }

        item.setLabel(label);
        QueryString profile;
        (profile = new QueryString()).put("lv", level);
        profile.put("scr", score);
        profile.put("avt", playerOne.character);
        BaseCanvas.savePrefs(new StringBuffer().append("BmtPrf").append(slot).toString(), profile);
        prefs.put(new StringBuffer().append("slot").append(slot).toString(), level);
        BaseCanvas.savePrefs("Bmt", prefs);
    }

    /**
     * Draws a red bar textHeight + 4 high with a white outline, the text centred and 2 px down.
     */
    private void drawBanner(Graphics graphics, String text, int y) {
        int textWidth = mainFont.getTextWidth(text);
        int textHeight = mainFont.getTextHeight();
        int width = display.getWidth();
        graphics.setColor(16711680);
        graphics.fillRect(0, y, width - 1, textHeight + 4);
        graphics.setColor(16777215);
        graphics.drawRect(0, y, width - 1, textHeight + 4);
        mainFont.drawText(graphics, text, (width - textWidth) / 2, y + 2);
    }

    /**
     * Drawn in world coordinates: the court spans x 0..240 with its centre at 120, and the court
     * itself sits below the road image, offset by its height.
     */
    private void drawCourt(Graphics graphics) {
        int roadHeight = roadImage.getHeight();
        graphics.drawImage(roadImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The right half is the mirror copy of the road image, placed just after it.
        graphics.drawImage(roadEdgeImage, roadImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(backgroundImage, backgroundImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(hillImage, 120, roadHeight, Graphics.HCENTER | Graphics.BOTTOM);
        // Frame 1 is shown whenever the ball has not landed.
        int frame = 1;
        int frameW = digitsImage.getWidth() / 3;
        int frameH;
        if (gameState == 5) {
            // The indicator uses frame 2 when mirrored equals out, otherwise frame 0. Outside
            // state 5 it stays on frame 1.
            if ((!currentStriker.mirrored || ball.out) && (currentStriker.mirrored || !ball.out)) {
                frame = 2;
            } else {
                frame = 0;
            }
        }

        frameH = digitsImage.getHeight();
        ImageUtils.drawImageClipped(graphics, digitsImage, 120 - frameW / 2, roadHeight - 55, frame * frameW, 0, frameW, frameH);
        graphics.translate(0, roadHeight);
        graphics.setColor(10079334);
        // Court lines are in pixels below the road image's bottom edge; the sidelines slant
        // outward toward the bottom.
        graphics.fillRect(14, 10, 212, 110);
        graphics.drawImage(leftRailImage, 14, 10, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(rightRailImage, 226, 10, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawLine(18, 15, 12, 115);
        graphics.drawLine(19, 15, 13, 115);
        graphics.drawLine(222, 15, 228, 115);
        graphics.drawLine(221, 15, 227, 115);
        graphics.drawLine(29, 17, 25, 113);
        graphics.drawLine(211, 17, 215, 113);
        graphics.drawLine(27, 58, 73, 58);
        graphics.drawLine(213, 58, 167, 58);
        graphics.drawLine(73, 17, 73, 113);
        graphics.drawLine(167, 17, 167, 113);
        graphics.drawLine(18, 15, 222, 15);
        graphics.drawLine(18, 16, 222, 16);
        graphics.drawLine(20, 23, 220, 23);
        graphics.drawLine(15, 104, 225, 104);
        graphics.drawLine(12, 115, 228, 115);
        graphics.drawLine(12, 116, 228, 116);
        graphics.translate(0, -roadHeight);
        graphics.drawImage(bannerImage, 120, roadHeight - 8, Graphics.TOP | Graphics.LEFT);
        if (labelsOn) {
            graphics.drawImage(labelImage, 120, roadHeight, Graphics.TOP | Graphics.RIGHT);
        }

        graphics.drawImage(scoreImage, 60, roadHeight, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawImage(scoreImage, 180, roadHeight, Graphics.HCENTER | Graphics.BOTTOM);
        // Scores are drawn as two digits from a ten-frame strip, so 13 gives tens 1 and ones 3;
        // player one's box is centred at x 60, player two's at 180.
        int digitW = numberImage.getWidth() / 10;
        int digitH = numberImage.getHeight();
        int tensA = playerOne.points[round] / 10;
        int onesA = playerOne.points[round] - tensA * 10;
        int tensB = playerTwo.points[round] / 10;
        int onesB = playerTwo.points[round] - tensB * 10;
        ImageUtils.drawImageClipped(graphics, numberImage, 60 - digitW - 5, roadHeight - 24, tensA * digitW, 0, digitW, digitH);
        ImageUtils.drawImageClipped(graphics, numberImage, 65, roadHeight - 24, onesA * digitW, 0, digitW, digitH);
        ImageUtils.drawImageClipped(graphics, numberImage, 180 - digitW - 5, roadHeight - 24, tensB * digitW, 0, digitW, digitH);
        ImageUtils.drawImageClipped(graphics, numberImage, 185, roadHeight - 24, onesB * digitW, 0, digitW, digitH);
    }

    /**
     * targetImage holds five frames side by side; the chosen one is centred on (x, y).
     */
    private void drawTarget(Graphics graphics, int frame, int x, int y) {
        int cellW = targetImage.getWidth() / 5;
        int cellH = targetImage.getHeight();
        ImageUtils.drawImageClipped(graphics, targetImage, x - cellW / 2, y - cellH / 2, frame * cellW, 0, cellW, cellH);
    }

    /**
     * A 64 by 32 box 5 px from the bottom-right corner, split into thirds with a centre line and
     * half lines in the outer thirds; dot positions come from toScreen.
     */
    private void drawMinimap(Graphics graphics) {
        int width = display.getWidth();
        int mmX = width - 64 - 5;
        int height = display.getHeight();
        int mmY = height - 32 - 5;
        graphics.setColor(0);
        graphics.drawRect(mmX, mmY, 64, 32);
        graphics.drawLine(mmX + 21, mmY, mmX + 21, mmY + 32);
        graphics.drawLine(mmX + 42, mmY, mmX + 42, mmY + 32);
        graphics.drawLine(mmX + 32, mmY, mmX + 32, mmY + 32);
        graphics.drawLine(mmX, mmY + 16, mmX + 21, mmY + 16);
        graphics.drawLine(mmX + 42, mmY + 16, mmX + 64, mmY + 16);
        // Players are cyan and the event yellow; the ball is red and drawn last, on top.
        graphics.setColor(65535);
        int[] p1Dot = toScreen(playerOne.pos);
        graphics.fillRect(p1Dot[0], p1Dot[1], 2, 2);
        int[] p2Dot = toScreen(playerTwo.pos);
        graphics.fillRect(p2Dot[0], p2Dot[1], 2, 2);
        if (pendingEvent != -1) {
            int[] pendingDot = toScreen(eventPosition);
            graphics.setColor(16776960);
            graphics.fillRect(pendingDot[0], pendingDot[1], 2, 2);
        }

        int[] ballDot = toScreen(ball.position);
        graphics.setColor(16711680);
        graphics.fillRect(ballDot[0], ballDot[1], 2, 2);
    }

    /**
     * Avatars slide in over the first 10 ticks as offset grows to cx - 5, reaching 41 at tick 5
     * when cx is 88. Player one enters from the left above the centre line, player two from the
     * right below it.
     */
    private void drawCountdown(Graphics graphics) {
        int frameW = spriteSheet.getWidth() / 3;
        int frameH = spriteSheet.getHeight() / 2;
        int carFrameW = carImage.getWidth() / 2;
        int carH = carImage.getHeight();

        int cx = display.getWidth() / 2;
        int cy = display.getHeight() / 2;
        int offset = (cx - 5) * Math.min(stateTimer, 10) / 10;
        int p1SrcX = playerOne.character % 3 * frameW;
        int p1SrcY = playerOne.character < 3 ? 0 : frameH;
        ImageUtils.drawImageClipped(graphics, spriteSheet, offset - frameW, cy - frameH, p1SrcX, p1SrcY, frameW, frameH);
        int p2SrcX = playerTwo.character % 3 * frameW;
        int p2SrcY = playerTwo.character < 3 ? 0 : frameH;
        ImageUtils.drawImageClipped(graphics, spriteSheet, cx * 2 - offset, cy, p2SrcX, p2SrcY, frameW, frameH);
        // After tick 20 the centre image appears with each side's frame from carImage: the first
        // for no rounds won, the second once a round is won.
        if (stateTimer > 20) {
            graphics.drawImage(crowdImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            int carY = cy - carH / 2;
            int p1CarSrc = playerOne.roundsWon == 0 ? 0 : carFrameW;
            int p2CarSrc = playerTwo.roundsWon == 0 ? 0 : carFrameW;
            ImageUtils.drawImageClipped(graphics, carImage, cx - carFrameW, carY, p1CarSrc, 0, carFrameW, carH);
            ImageUtils.drawImageClipped(graphics, carImage, cx, carY, p2CarSrc, 0, carFrameW, carH);
        }

    }

    /**
     * Shows the last scorer's portrait beside a wheel frame: frame 2 normally, or, once that
     * striker has two rounds, frame 0 for playerOne and frame 1 for playerTwo.
     */
    private void drawStatus(Graphics graphics) {
        int frameW = spriteSheet.getWidth() / 3;
        int frameH = spriteSheet.getHeight() / 2;
        int wheelW = wheelImage.getWidth();
        int wheelFrameH = wheelImage.getHeight() / 3;
        int cx = display.getWidth() / 2;
        int cy = display.getHeight() / 2;
        int srcX = currentStriker.character % 3 * frameW;
        int srcY = currentStriker.character < 3 ? 0 : frameH;
        int wheelSrcY = 2 * wheelFrameH;
        if (currentStriker.roundsWon >= 2) {
            if (currentStriker == playerOne) {
                wheelSrcY = 0;
            } else {
                wheelSrcY = wheelFrameH;
            }
        }

        ImageUtils.drawImageClipped(graphics, spriteSheet, cx - frameW + 10, cy - frameH / 2, srcX, srcY, frameW, frameH);
        ImageUtils.drawImageClipped(graphics, wheelImage, cx - 10, cy - wheelFrameH / 2, 0, wheelSrcY, wheelW, wheelFrameH);
    }

    /**
     * Maps world x and y onto the minimap, whose centre is (width - 37, height - 21): 60000 units
     * of x span 64 px and 30000 units of y span 32, with y pointing up. x -27000, y 12000 lands 28
     * px left of and 12 px above the centre.
     */
    private int[] toScreen(long[] pos) {
        int width = display.getWidth();
        int baseX = width - 32 - 5;
        int height = display.getHeight();
        int baseY = height - 16 - 5;
        int rawX = (int) pos[0];
        int sx = rawX * 64 / 60000;
        int rawY = (int) pos[1];
        int sy = rawY * 32 / 30000;
        return new int[] {baseX + sx, baseY - sy};
    }

    /**
     * Row r (0..2) has y 12000 - 12000 r and column c has x -27000 + 12000 c, so index 5 (row 1,
     * column 2) is (-3000, 0).
     */
    private void initTrajectories() {
        trajectories = new long[13][2];
        long startY = 12000L;

        for (int row = 0; row < 3; row++) {
            long x = -27000L;

            for (int col = 0; col < 3; col++) {
                trajectories[3 * row + col][0] = x;
                trajectories[3 * row + col][1] = startY;
                x += 12000L;
            }

            startY -= 12000L;
        }

        trajectories[9][0] = -33000L;
        trajectories[9][1] = 15000L;
        trajectories[10][0] = -33000L;
        trajectories[10][1] = -15000L;
        trajectories[11][0] = -15000L;
        trajectories[11][1] = 18000L;
        trajectories[12][0] = -15000L;
        trajectories[12][1] = -18000L;
    }

    /**
     * Returns a fresh x, y, height triple with height 0, so callers can negate or keep it without
     * changing the table.
     */
    private long[] trajectory(int index) {
        long[] traj = new long[3];
        traj[0] = trajectories[index][0];
        traj[1] = trajectories[index][1];
        return traj;
    }

    /**
     * Rotates y and height with the sinA and cosA pair scaled by 1,000,000, then divides by the
     * depth ry + 15000 for perspective, scaling by 48 and adding the origin. The point (0, 0, 0)
     * gives rx = ry = 0, so x = 120 and y = 282 - 48 * 40000 / 15000 = 154.
     */
    public final int[] project(long[] pos) {
        long sinA = 29996L;
        long cosA = 999550L;
        long x = pos[0];
        long rx = (pos[1] * cosA - pos[2] * sinA) / 1000000L;
        long ry = (pos[1] * sinA + pos[2] * cosA) / 1000000L;
        int sx = (int) (48L * x / (ry + 15000L) + originX);
        int sy = (int) (originY - 48L * (rx + 40000L) / (ry + 15000L));
        return new int[] {sx, sy};
    }

    /**
     * gameState is set to 4 before the announcement opens, so 4 is the state restored when it
     * closes. A pressed shot resets timeStep to smashTime; otherwise each call lowers it by one, never
     * below minTime.
     */
    public final void onFire(boolean pressed) {
        gameState = 4;
        if (pressed) {
            ball.timeStep = ball.smashTime;
            String message = null;
            // The message depends on the returning striker's avatar 0..5; any other value leaves it
            // null.
            switch (otherStriker.character) {
                case 0:
                    message = strings.getString(0);
                    break;
                case 1:
                    message = strings.getString(1);
                    break;
                case 2:
                    message = strings.getString(2);
                    break;
                case 3:
                    message = strings.getString(3);
                    break;
                case 4:
                    message = strings.getString(4);
                    break;
                case 5:
                    message = strings.getString(5);
                    break;
                default:
                    break;
            }


            // The portrait is playerOne's when the returning striker is playerOne, otherwise
            // playerTwo's.
            showAnnouncement(message, otherStriker == playerOne);
        } else if (ball.timeStep > ball.minTime) {
            ball.timeStep--;
        }

    }

    private void swapStrikers() {
        Striker temp = currentStriker;
        currentStriker = otherStriker;
        otherStriker = temp;
    }

    private void setCharacters(int p1, int p2) {
        playerOne.setCharacter(p1);
        playerTwo.setCharacter(p2);
    }

    /**
     * Shows the text in the top banner for 30 ticks (only if labels are on) and removes any
     * pending event.
     */
    public final void setStatus(String status) {
        statusText = status;
        pendingEvent = -1;
        statusTimer = 30;
    }

    /**
     * Ranks 1..9 get a leading space so they line up with rank 10.
     */
    private String hallOfFameText() {
        StringBuffer buffer = new StringBuffer("Hall of Fame<br><br>");

        for (int i = 0; i < entryCount; i++) {
            if (i < 9) {
                buffer.append(' ');
            }

            buffer.append(i + 1);
            buffer.append('.');
            buffer.append(entryNames[i]);
            buffer.append(" - ");
            buffer.append(entryScores[i]);
            buffer.append("<br>");
        }

        return buffer.toString();
    }

    /**
     * Reuses one 40 px text box centred on the screen, saves the current state and switches to 7,
     * where update advances nothing until onScreenClosed restores it.
     */
    private void showMessage(String message) {
        if (messageBox == null) {
            messageBox = new PagedText();
            messageBox.width = display.getWidth();
            messageBox.height = 40;
            messageBox.posY = (display.getHeight() - 40) / 2;
            messageBox.backgroundColor = 3368601;
            messageBox.backgroundType = 2;
            messageBox.renderer = mainFont;
        }

        messageBox.setText(message);
        push(messageBox);
        show(messageBox);
        messageBox.startScroll(10, true);
        savedState = gameState;
        gameState = 7;
    }

    /**
     * The text box is 50 px narrower than the screen to leave room for the 50 px portrait: for
     * playerOne the portrait is at x 0 and the text at 50; otherwise the text starts at 0 and the
     * portrait at its right edge.
     */
    private void showAnnouncement(String text, boolean player) {
        if (announcement == null) {
            announcement = new PagedText();
            announcement.width = display.getWidth() - 50;
            announcement.height = 40;
            announcement.posY = (display.getHeight() - 40) / 2;
            announcement.backgroundType = 0;
            announcement.renderer = mainFont;
        }

        if (player) {
            announceIndex = playerOne.character;
            announceX = 0;
            announcement.posX = 50;
        } else {
            announceIndex = playerTwo.character;
            announceX = announcement.width;
            announcement.posX = 0;
        }

        announcement.setText(text);
        push(announcement);
        show(announcement);
        savedState = gameState;
        announceTimer = 0;
        gameState = 8;
    }

    private void showLevelComplete() {
        if (levelCompleteDialog == null) {
            levelCompleteDialog = new Dialog(this, new int[] {3, 4});
            levelCompleteDialog.width = display.getWidth();
            levelCompleteDialog.height = display.getHeight();
            levelCompleteDialog.title = "level complete";
            levelCompleteDialog.backgroundColor = 3368601;
            levelCompleteDialog.borderColor = 16777215;
        }

        // roundBonus is 400, plus 200 per round won and minus 200 per round lost, and each round
        // played adds 11 plus the point difference. Winning 11-7, losing 9-11 and winning 11-5
        // gives 600 + 15 + 9 + 17 = 641.
        int roundBonus = 400 + playerOne.roundsWon * 200 - playerTwo.roundsWon * 200;
        int total = playerOne.roundsWon + playerTwo.roundsWon;
        int sum = 0;

        for (int k = 0; k < total; k++) {
            sum += 11 + playerOne.points[k] - playerTwo.points[k];
        }

        score += roundBonus + sum;
        StringBuffer buffer = new StringBuffer();

        for (int k = 0; k < total; k++) {
            buffer.append(new StringBuffer().append(playerOne.points[k]).append(" - ").append(playerTwo.points[k]).toString());
            if (k != total - 1) {
                buffer.append(", ");
            }
        }

        buffer.append(new StringBuffer().append("<br>Score = ").append(score).toString());
        // The computer winning the level, or the end of level 5, ends the game with only button 1;
        // otherwise save (3) and next level (4) are offered.
        if (currentStriker == playerTwo || level == 5) {
            levelCompleteDialog.title = "game over";
            levelCompleteDialog.setButtons(new int[] {1});
        } else {
            levelCompleteDialog.title = "level complete";
            buffer.append("<br>Do you want to save the game?");
            levelCompleteDialog.setButtons(new int[] {3, 4});
        }

        levelCompleteDialog.showMessage(buffer.toString());
        push(levelCompleteDialog);
        show(levelCompleteDialog);
        // State 6 stops both update and paint until a button is chosen.
        gameState = 6;
    }

    /**
     * Difficulty drops each value by one per level; level 1 gives serveTime 31, minTime 23,
     * smashTime 17. The opponent avatar is level when character is below level, else level - 1, so it
     * never equals the player's. Level 2 with character 0 gives 2; with character 2 it gives 1.
     */
    public final void startLevel(int character, int level) {
        ball.serveTime = 32 - level;
        ball.minTime = 24 - level;
        ball.smashTime = 18 - level;
        ball.timeStep = ball.serveTime;
        playerOne.resetMeter();
        playerTwo.resetMeter();
        currentStriker = playerOne;
        otherStriker = playerTwo;
        eventTimer = 0;
        pendingEvent = -1;
        this.level = level;
        round = 0;
        setCharacters(character, character < level ? level : level - 1);
        gameState = 0;
    }

    /**
     * Court images come from pack 0; the road edge and right rail are mirror copies made at load
     * time.
     */
    private void loadGameImages() {
        try {
            ResourcePack[] cs = ResourcePack.loadAll(0);
            backgroundImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(0)]);
            labelImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(5)]);
            roadImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(1)]);
            hillImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(2)]);
            leftRailImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(3)]);
            arrowImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(4)]);
            bannerImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(6)]);
            ImageUtils.createImage(cs[ResourcePack.toResourceId(7)]);
            digitsImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(8)]);
            numberImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(9)]);
            scoreImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(10)]);
            roadEdgeImage = ImageUtils.createMirrored(roadImage);
            rightRailImage = ImageUtils.createMirrored(leftRailImage);
        } catch (IOException error) {
            error.printStackTrace();
        }
    }

    /**
     * Intro and between-round images come from pack 5.
     */
    private void loadSpriteImages() {
        try {
            ResourcePack[] cs = ResourcePack.loadAll(5);
            carImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(83886080)]);
            crowdImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(83886081)]);
            wheelImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(83886082)]);
        } catch (IOException error) {
            error.printStackTrace();
        }
    }

    /**
     * Strikers, ball, event targets and the icon flag come from pack 6; paint's icon and
     * drawTarget need them during play.
     */
    private void loadPlayImages() {
        try {
            ResourcePack[] cs = ResourcePack.loadAll(6);
            playerTwoImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(100663297)]);
            playerOneImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(100663298)]);
            flagImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(100663299)]);
            strikerShadowImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(100663300)]);
            targetImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(100663296)]);
            ballImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(100663301)]);
            ballShadowImage = ImageUtils.createImage(cs[ResourcePack.toResourceId(100663302)]);
        } catch (IOException error) {
            error.printStackTrace();
        }
    }

    /**
     * Clearing the references lets these images be collected; the System.gc calls in update and
     * startRound follow such releases.
     */
    private void releaseSpriteImages() {
        carImage = null;
        crowdImage = null;
        wheelImage = null;
    }

    private void releaseGameImages() {
        backgroundImage = null;
        labelImage = null;
        roadImage = null;
        hillImage = null;
        leftRailImage = null;
        bannerImage = null;
        digitsImage = null;
        numberImage = null;
        scoreImage = null;
        roadEdgeImage = null;
        rightRailImage = null;
    }

    private void releasePlayImages() {
        playerTwoImage = null;
        playerOneImage = null;
        flagImage = null;
        strikerShadowImage = null;
        targetImage = null;
        ballImage = null;
        ballShadowImage = null;
    }
}
