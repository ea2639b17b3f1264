/*
 * Models one of two strikers in a ball game: it holds stats, a power meter and scores, and runs a
 * small state machine that the game advances each frame through update. Constructor and reset
 * leave it in state 1, which update leaves untouched. launch serves the ball and sets state 2.
 * State 2 plays the swing frames and then calls setTarget, which starts state 3, stepping the
 * position by a fixed velocity until it reaches home or the target. State 4 waits at the target,
 * hits the ball when its height enters a window, and applies any pending event there.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Striker
{

    /**
     * Frames spent at the ball's target while the ball's third coordinate is below -2000; cleared
     * on each arrival in state 4.
     */
    private int waitCount;

    public int speed;

    public int accuracy;

    public int dexterity;

    public int character;

    public int power;

    /**
     * Counts frames while the meter is full; update drops the meter to 25 once this passes 150,
     * and draw uses its bits to blink the bar.
     */
    public int powerTimer;

    public int[] points;

    public int roundsWon;

    /**
     * Holds x, y and a third coordinate; only x and y are changed here, and the game projects all
     * three to the screen.
     */
    public long[] pos;

    private long[] target;

    /**
     * Home sits at x ±15000 with y 0; rest is the same x with y moved 6000 toward the striker's
     * own sign, so the two sides mirror each other.
     */
    private long[] homePos;

    private long[] restPos;

    private long[] velocity;

    public int screenX;

    public int screenY;

    public boolean mirrored;

    /**
     * 1 idle, 2 swinging after launch, 3 moving toward target, 4 standing at target.
     */
    public int state;

    /**
     * animRow and animCol pick one frame of the 3 by 3 sprite sheet that draw slices.
     */
    private int animRow;

    private int animCol;

    private RaceGame game;

    public Striker(RaceGame game, boolean isMirrored)
    {
        this.points = new int[3];
        this.game = game;
        this.mirrored = isMirrored;
        if (this.mirrored)
        {
            this.homePos = new long[] { -15000L, 0L, 0L };
            this.restPos = new long[] { -15000L, -6000L, 0L };
        }
        else
        {
            this.homePos = new long[] { 15000L, 0L, 0L };
            this.restPos = new long[] { 15000L, 6000L, 0L };
        }
        this.animCol = 2;
        this.animRow = 0;
        this.state = 1;
        this.pos = new long[3];
        // Only x is copied, so the striker starts at home with y and the third coordinate at 0.
        this.pos[0] = this.homePos[0];
        this.target = new long[3];
        this.target[0] = this.homePos[0];
        this.velocity = new long[3];
        // Screen coordinates must exist before the first draw.
        this.updateScreenPos();
    }

    public final void setCharacter(int index)
    {
        // Each characterStats row holds speed, accuracy and dexterity, in that order.
        this.speed = this.game.characterStats[index][0];
        this.accuracy = this.game.characterStats[index][1];
        this.dexterity = this.game.characterStats[index][2];
        this.roundsWon = 0;
        this.points[2] = 0;
        this.points[1] = 0;
        this.points[0] = 0;
        this.character = index;
    }

    public final void resetMeter()
    {
        // Also clears the game-wide confusion and hint timers, not just this striker's meter.
        this.game.confusionTimer = 0L;
        this.game.hintTimer = 0L;
        this.power = 0;
        this.powerTimer = 0;
    }

    /**
     * Places the striker at its rest position and serves the ball from there at height -1000 along
     * one of two stored trajectories.
     */
    public final void launch()
    {
        this.animCol = 0;
        this.animRow = 2;
        this.pos[0] = this.restPos[0];
        this.pos[1] = this.restPos[1];
        this.updateScreenPos();
        this.state = 2;
        this.game.ball.position[0] = this.pos[0];
        this.game.ball.position[1] = this.pos[1];
        this.game.ball.position[2] = -1000L;
        long tx;
        long ty;
        // Masking with 1 yields 0 or 1, so rows 6 and 7 are picked about equally.
        int trajIdx = new Random().nextInt() & 1;
        if (trajIdx == 0)
        {
            tx = this.game.trajectories[6][0];
            ty = this.game.trajectories[6][1];
        }
        else
        {
            tx = this.game.trajectories[7][0];
            ty = this.game.trajectories[7][1];
        }
        // Negating sends the mirrored striker's serve toward the other side; only the unmirrored
        // striker shows a hint, labelled "7" for row 6 and "8" for row 7.
        if (this.mirrored)
        {
            tx = -tx;
            ty = -ty;
        }
        else if (this.game.hintTimer > 0)
        {
            this.game.hintText = Integer.toString(trajIdx + 7);
            this.game.hintVisibleTimer = 30;
        }
        this.game.ball.aimAt(tx, ty);
        this.game.ball.updatePositions();
    }

    /**
     * Unlike the constructor, this returns to the rest position rather than home, but still in the
     * idle state.
     */
    public final void reset()
    {
        this.animCol = 2;
        this.animRow = 0;
        this.pos[0] = this.restPos[0];
        this.pos[1] = this.restPos[1];
        this.updateScreenPos();
        this.state = 1;
    }

    public final void setTarget(long targetX, long targetY)
    {
        this.animCol = 0;
        this.animRow = 1;
        this.target[0] = targetX;
        this.target[1] = targetY;
        // Movement takes 8 - speed frames, so speed must never be 8. For example, speed 3
        // and a 15000 gap give 3000 per frame over 5 frames. Arrival is checked by exact equality,
        // so the step must divide the gap evenly.
        this.velocity[0] = (this.target[0] - this.pos[0]) / (8 - this.speed);
        this.velocity[1] = (this.target[1] - this.pos[1]) / (8 - this.speed);
        this.state = 3;
    }

    public final void update()
    {
        if (this.power == 50)
        {
            this.powerTimer++;
            // A full meter survives 150 further updates; on the 151st the timer passes 150 and the
            // meter falls back to 25.
            if (this.powerTimer > 150)
            {
                this.powerTimer = 0;
                this.power = 25;
            }
        }

        if (this.state == 3)
        {
            this.pos[0] += this.velocity[0];
            this.pos[1] += this.velocity[1];
            // Home is tested before target, so a trip back home ends in state 1 rather than 4 even
            // though both match.
            if (this.pos[0] == this.homePos[0] && this.pos[1] == this.homePos[1])
            {
                this.animCol = 2;
                this.animRow = 0;
                this.state = 1;
            }
            else if (this.pos[0] == this.target[0] && this.pos[1] == this.target[1])
            {
                this.animCol = 0;
                this.animRow = 0;
                this.waitCount = 0;
                this.state = 4;
            }
            else
            {
                this.animCol++;
            }

            // Keeps the walk cycle within columns 0 to 2.
            if (this.animCol >= 3)
            {
                this.animCol = 0;
            }

            this.updateScreenPos();
        }
        else if (this.state == 4)
        {
            // While this stays true the striker heads home at the end of the frame; it becomes
            // false only while waiting for or swinging at the ball.
            boolean shouldHoldPose = true;

            if (this.pos[0] == this.game.ball.target[0] && this.pos[1] == this.game.ball.target[1])
            {
                if (this.game.ball.position[2] < -2000L)
                {
                    this.waitCount++;
                    // The wait shrinks with level: at level 5 the striker stays 9 frames, and on
                    // the 10th waitCount equals 10 and it heads home.
                    if (this.waitCount < 15 - this.game.level)
                    {
                        shouldHoldPose = false;
                    }
                }
                else if (this.game.ball.position[2] < 0L)
                {
                    // The swing takes two frames to reach column 2 before the hit lands on the
                    // next update.
                    if (this.animCol < 2)
                    {
                        this.animCol++;
                        shouldHoldPose = false;
                    }
                    else if (this.power == 50)
                    {
                        this.power = 0;
                        this.powerTimer = 0;
                        this.game.onFire(true);
                    }
                    else
                    {
                        // Each normal hit adds 8 + dexterity, capped at 50. With dexterity 2, five
                        // hits fill the meter.
                        this.power += 8 + this.dexterity;
                        if (this.power > 50)
                        {
                            this.power = 50;
                            this.powerTimer = 0;
                        }
                        this.game.onFire(false);
                    }
                }
            }

            if (this.game.pendingEvent != -1)
            {
                // An event fires only for a striker standing exactly on the event position.
                if (this.pos[0] == this.game.eventPosition[0] && this.pos[1] == this.game.eventPosition[1])
                {
                    String eventName = null;
                    int eventType = this.game.pendingEvent;
                    // Type 4 picks one of the other events at random
                    if (eventType == 4)
                    {
                        // abs then modulo 4 maps the random int to 0 through 3.
                        eventType = Math.abs(new Random().nextInt()) % 4;
                    }

                    switch (eventType)
                    {
                        case 0:
                            eventName = "jumping smash";
                            this.power = 50;
                            this.powerTimer = 0;
                            break;
                        case 1:
                            eventName = "nuke";
                            this.game.playerOne.resetMeter();
                            this.game.playerTwo.resetMeter();
                            break;
                        case 3:
                            eventName = "confusion";
                            this.game.confusionTimer = 300L;
                            // Confusion and scanner each clear the other's timer, so only one is
                            // active at a time.
                            this.game.hintTimer = 0L;
                            break;
                        case 2:
                            eventName = "scanner";
                            this.game.hintTimer = 300L;
                            this.game.confusionTimer = 0L;
                            break;
                    }

                    this.game.setStatus(eventName);
                }
            }
            else if (shouldHoldPose && this.power == 50 && this.powerTimer != 0)
            {
                // Leaving while no event is pending keeps a full meter only while its timer is
                // still zero; otherwise it drops to 25.
                this.powerTimer = 0;
                this.power = 25;
            }

            if (shouldHoldPose)
            {
                this.setTarget(this.homePos[0], this.homePos[1]);
            }
        }
        else if (this.state == 2)
        {
            // launch set animCol to 0, so two updates advance the swing and the third turns the
            // striker toward home.
            if (this.animCol < 2)
            {
                this.animCol++;
            }
            else
            {
                this.setTarget(this.homePos[0], this.homePos[1]);
            }
        }
    }

    public final void draw(Graphics graphics)
    {
        // The mirrored striker uses playerOneImage; each sheet is divided into three columns and
        // three rows of equal frames.
        Image strikerSprite = this.mirrored ? this.game.playerOneImage : this.game.playerTwoImage;
        Image shadowSprite = this.game.strikerShadowImage;

        int spriteFrameWidth = strikerSprite.getWidth() / 3;
        int spriteFrameHeight = strikerSprite.getHeight() / 3;
        int shadowWidth = shadowSprite.getWidth();
        int shadowHeight = shadowSprite.getHeight();

        // The mirrored sprite is drawn to the left of screenX, so both strikers meet screenX at
        // their inner edge.
        int drawX = this.mirrored ? (this.screenX - spriteFrameWidth) : this.screenX;
        ImageUtils.drawImageClipped(graphics, shadowSprite, drawX + shadowWidth / 2, this.screenY - shadowHeight / 2, 0, 0, shadowWidth, shadowHeight);
        ImageUtils.drawImageClipped(graphics, strikerSprite, drawX, this.screenY - spriteFrameHeight, this.animCol * spriteFrameWidth, this.animRow * spriteFrameHeight, spriteFrameWidth, spriteFrameHeight);
        // The yellow strip 5 pixels tall across the frame top is the bar's background.
        graphics.setColor(16777011);
        graphics.fillRect(drawX, this.screenY - spriteFrameHeight, spriteFrameWidth, 5);

        // With a full meter, bit 1 of powerTimer flips every two frames, blinking the bar between
        // pale and red.
        if (this.power == 50 && (this.powerTimer / 2 & 1) == 1)
        {
            graphics.setColor(16764108);
        }
        else
        {
            graphics.setColor(16724787);
        }

        // Width scales with power and is inset 1 pixel each side; with a 40-pixel frame and power
        // 25 it is 40 * 25 / 50 - 2 = 18 pixels.
        graphics.fillRect(drawX + 1, this.screenY - spriteFrameHeight + 1, spriteFrameWidth * this.power / 50 - 2, 3);
    }

    /**
     * Must run after every change to pos, since draw reads only screenX and screenY.
     */
    private void updateScreenPos()
    {
        int[] projected = this.game.project(this.pos);
        this.screenX = projected[0];
        this.screenY = projected[1];
    }
}
