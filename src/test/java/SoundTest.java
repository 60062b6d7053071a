import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Music and effects through SoundManager on the host's players. The host signals the end of a
 * MIDI track through its sequencer's meta event 47; an effect slot holds a player that keeps only
 * its state, since a machine without an audio line has no effect players.
 */
public class SoundTest extends GameHarness
{
    static final Class S = SoundManager.class;
    static Player[] players;

    @BeforeClass
    public static void start() throws Exception
    {
        boot();
        skipSplash();
        SoundManager.setSoundEnabled(true);
        players = (Player[]) get(S, "players");
    }

    /** A player that keeps only its state; as the API has it, stop throws once it is closed. */
    static Player player(final int[] state)
    {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (p, m, args) -> {
            if (m.getName().equals("getState"))
                return state[0];
            if (m.getName().equals("stop") && state[0] == Player.CLOSED)
                throw new IllegalStateException();
            if (m.getName().equals("close"))
                state[0] = Player.CLOSED;
            return null;
        });
    }

    @Test
    public void anEffectAskedForDuringTheMusicPlaysWhenTheTrackEnds() throws Exception
    {
        players[2] = player(new int[] {Player.PREFETCHED});
        SoundManager.playMidi(0, false);
        Player music = players[4];
        assertEquals(Player.STARTED, music.getState());
        SoundManager.playSound(2, false);
        assertEquals(1, getInt(S, "queueSize"));
        ((MetaEventListener) music).meta(new MetaMessage(47, new byte[0], 0));
        assertEquals(0, getInt(S, "queueSize"));
        SoundManager.stopCurrent();
    }

    @Test
    public void aSoundAfterATrackTheHostClosedThatCannotBeCreatedLeavesNoCurrentSound() throws Exception
    {
        players[3] = player(new int[] {Player.CLOSED});
        set(S, "currentIndex", 3);
        players[1] = player(new int[] {Player.PREFETCHED});
        // no resource to build the new player from
        ((String[]) get(S, "resourceNames"))[1] = null;
        SoundManager.playSound(1, false);
        assertEquals(-1, getInt(S, "currentIndex"));
    }
}
