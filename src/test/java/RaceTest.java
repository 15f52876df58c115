/*
 * Drives the HUD countdown and result banners by hand, adding 20 to their timers on each step and
 * ticking Game, then checks which letter effects are in the shared effect list at chosen times.
 * Other tests check how GameState ranks racers by lap, and how UnitRenderer draws racers, their
 * extras, covered and flashing racers, and animation frames onto the emulator screen. Tests that
 * add effects to the list leave it empty again for the tests after them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
   @BeforeClass
   public static void startEmulator() throws Exception {
      Emulator.start();
   }

   // the letters on screen, in list order
   private static String letters() {
      StringBuffer text = new StringBuffer();
      // The list is circular with Registry.effects as its head, so the walk stops when it comes
      // back round to the head.
      for(Effect effect = Registry.effects.next; effect != Registry.effects; effect = effect.next) {
         // A letter effect keeps its character code in frames[0].
         text.append((char)effect.frames[0]);
      }
      return text.toString();
   }

   private static boolean allFlyingOff() {
      for(Effect effect = Registry.effects.next; effect != Registry.effects; effect = effect.next) {
         // Five quarters of the screen width is a quarter width past the right edge, so only
         // letters leaving the screen have this target.
         if(effect.target[0] != 5 * (GameScreen.width >> 2)) {
            return false;
         }
      }
      return true;
   }

   @Test
   public void countdownSpawnsEachWordOnceFinishesTheRaceAndClearsUpEveryRace() {
      // a second race must count down again
      for(int race = 0; race < 2; ++race) {
         HudPanel.startTimer();
         // Clears the place so that finishing this race assigns place 1 again.
         GameState.place[0] = 0;
         HudPanel.resultActive = false;
         int finishedAt = -1;
         while(HudPanel.countdownActive) {
            // Each step adds 20 to the countdown clock and ticks Game once, so letters move in
            // step with the clock.
            HudPanel.countdownTime += 20;
            HudPanel.updateStage();
            Game.tick();
            if(HudPanel.countdownTime == 2020) {
               // At 2020 only THREE has spawned. Newer letters come first in the list, so the word
               // reads reversed.
               assertEquals("EERHT", letters());
            }
            if(HudPanel.resultActive && finishedAt < 0) {
               finishedAt = HudPanel.countdownTime;
               // Setting 999 here and finding it unchanged after the loop shows that the countdown
               // loop never advances the result timer.
               HudPanel.resultTime = 999;
            }
            if(HudPanel.countdownTime == 5980) {
               // By 5980 THREE, TWO and GO! have each spawned exactly once, and all of them are
               // flying off.
               assertEquals("!OGENOOWTEERHT", letters());
               assertTrue(allFlyingOff());
            }
         }
         // The result appears at 5500, and the countdown ends at 6020 with its letters and their
         // table slot cleared.
         assertEquals(5500, finishedAt);
         assertEquals(999, HudPanel.resultTime);
         assertEquals(1, GameState.place[0]);
         assertEquals(6020, HudPanel.countdownTime);
         assertEquals("", letters());
         assertNull(Registry.effectTable[1]);
      }
   }

   @Test
   public void resultShowsThePlaceWithItsSuffixFliesOffAndEnds() {
      GameState.place[0] = 4;
      // Place 4 takes the suffix th, so the list holds FINISH4th newest first.
      HudPanel.prepareRank();
      HudPanel.updateResult();
      assertEquals("ht4HSINIF", letters());
      // Removes the letters of the first banner so that the next check sees only the place-1
      // letters.
      Game.clearLetters();
      GameState.place[0] = 1;
      HudPanel.prepareRank();
      while(HudPanel.resultActive) {
         HudPanel.resultTime += 20;
         HudPanel.updateResult();
         if(HudPanel.resultTime == 20) {
            assertEquals("ts1HSINIF", letters());
         }
         // At 5000 the letters are still in place, and one step later, at 5020, every one of them
         // is flying off.
         if(HudPanel.resultTime == 5000 || HudPanel.resultTime == 5020) {
            assertEquals(HudPanel.resultTime == 5020, allFlyingOff());
         }
      }
      // The banner ends at 6020 and leaves no letters behind.
      assertEquals(6020, HudPanel.resultTime);
      assertEquals("", letters());
      HudPanel.prepareRank();
      HudPanel.updateResult();
      // Stopping a banner that has just started ends it at once and removes its letters too.
      HudPanel.stopResult();
      assertFalse(HudPanel.resultActive);
      assertEquals("", letters());
   }

   @Test
   public void lettersSlideAllTheWayAndClearingKeepsOtherEffects() {
      // An effect of type 0 is put at the head of the list to show that clearLetters removes only
      // letter effects.
      Effect image = new Effect();
      image.type = 0;
      image.next = Registry.effects.next;
      Registry.effects.next = image;
      int id = Game.spawnLetter('A', -40, 10, 88, 10, 1638);
      for(int tick = 0; tick < 60; ++tick) {
         Game.tick();
      }
      // After 60 ticks the letter sits exactly on its target x of 88 and has not gone past it.
      assertEquals(88, Registry.effectTable[id].position[0]);
      Game.clearLetters();
      assertTrue(Registry.effects.next == image && image.next == Registry.effects);
      assertNull(Registry.effectTable[id]);
      // Restores the empty circular list, with the head pointing to itself.
      Registry.effects.next = Registry.effects;
   }

   @Test
   public void positionRanksByLapsThenRacerNumber() {
      // With two laps racer 3 leads. The others are tied at zero laps and rank by number, so racer
      // 0 is second and racer 5 sixth.
      GameState.lap[3] = 2;
      assertEquals(1, GameState.position(3));
      assertEquals(2, GameState.position(0));
      assertEquals(6, GameState.position(5));
      GameState.lap[3] = 0;
   }

   private static Effect racer(int owner, int col, int row) {
      Effect effect = new Effect();
      effect.type = 17;
      effect.owner = owner;
      effect.cell[0] = col;
      effect.cell[1] = row;
      // Cells are 8192 fixed-point units wide: shifting by 13 gives the cell's corner, and adding
      // 4096 moves to its centre.
      effect.position[0] = (col << 13) + 4096;
      effect.position[1] = (row << 13) + 4096;
      return effect;
   }

   @Test
   public void racersDrawWithTheirExtrasAndCoveredOnesOnlyAboveTheGround() {
      MapGrid.load(0);
      LevelRenderer.loadLevel(0);
      Image screen = Emulator.screen();
      // the player with shield, boost and radar, and a radar blip of racer 1's effect
      Effect player = racer(0, 2, 2);
      Players.shieldTime[0] = 1;
      Players.boostTime[0] = 1;
      Players.radarTime[0] = 1;
      Effect blip = racer(1, 5, 8);
      blip.type = 25;
      EffectList.items[0] = player;
      EffectList.items[1] = blip;
      EffectList.count = 2;
      UnitRenderer.draw(player, 0, 0);
      assertEquals(0xFFFFFF, Emulator.pixel(screen, 60, 25));
      assertEquals(0xFFFFFF, Emulator.pixel(screen, 132, 102));
      Players.radarTime[0] = 0;
      EffectList.count = 0;

      // cell (4, 11) is terrain 3: the racer shows only above its ground point, y 138
      UnitRenderer.draw(racer(2, 4, 11), 0, 0);
      assertEquals(0xFFFFFF, Emulator.pixel(screen, 108, 130));
      assertEquals(0, Emulator.pixel(screen, 108, 139));
      // Drawing the covered racer narrows the clip, and it must be given back at full height both
      // in the stored array and on the Graphics.
      assertEquals(GameScreen.height, GameScreen.clip[3]);
      assertEquals(GameScreen.height, GameScreen.graphics.getClipHeight());

      // a racer in the hidden phase of its flash draws nothing
      screen = Emulator.screen();
      // One update after starting racer 3's flash puts it in the hidden phase. Stopping the flash
      // afterwards keeps it out of later draws.
      HudPanel.startFlash(3);
      HudPanel.updateFlash();
      UnitRenderer.draw(racer(3, 3, 5), 0, 0);
      HudPanel.stopFlash(3);
      assertEquals(0, Emulator.pixel(screen, 84, 66));

      // an animation's frame follows its elapsed ticks: 130 of 60 each is frame 2 of 219
      Graphics frame = GameScreen.image(221).getGraphics();
      frame.setColor(0xFF0000);
      frame.fillRect(0, 0, 16, 16);
      Effect animation = racer(-1, 3, 5);
      animation.type = 24;
      animation.spriteId = 1;
      animation.timeNow[0] = 130;
      UnitRenderer.draw(animation, 0, 0);
      assertEquals(0xFF0000, Emulator.pixel(screen, 84, 66));
   }
}
