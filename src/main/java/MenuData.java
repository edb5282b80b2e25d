/*
 * The menu scripts shown on screen 50, one row per menu number 0..19, read by GameScreens.
 * Row m of scripts is: [0] L, [1] title text id (103 = no title), [2] .. [L-2] entries (text id in
 * bits 0-10, 0x800 = OK and left soft key ignored, 0x1000 = hidden), [L-1] left soft-key icon and
 * [L] right soft-key icon (frames of sprite set 53: 9 none, 11 back, 19 select). Row m of
 * scriptOps holds, at the same indices, the command each entry runs and the commands of the two
 * soft keys (GameScreens.runCommand: 0 nothing, 1 run the selected entry's command, 2 back, 3 yes,
 * 4 no/quit, 5 sound mode, 6 vibration, 7/8/9 open menu 3/4/5, 10 exit confirm, 11 info URL,
 * 12 language menu, 13 pick language, 14 quit confirm, 15 play, 16 resume, 17 restart confirm,
 * 18/19/20 open menu 11/12/19, 21 awards, 23 reset confirm, 25/26 open menu 16/17).
 * Entries 36 and 37 must stay unflagged: the list draws them as the sound mode and vibration rows.
 * Menus 5, 11, 12, 16, 17 and 19 are text pages ([2] = page text; 19 shows the credits list),
 * menu 14 draws text 28, all others are lists. Menus 6, 13 and 14 are never opened by the code.
 */
final class MenuData {

   /** Not instantiated: the tables are static. */
   private MenuData() {
   }

   /**
    * Menu scripts by menu number. Row 0 (language) is built at run time from the language list,
    * so it starts empty with room for 28 languages.
    */
   static int[][] scripts = {
      new int[32],                                  // 0 language: built by GameScreens.switchScreen
      {6, 31, 36, 37, 32, 19, 9},                   // 1 sound set-up: title "Sound setup"; sound mode, vibration, start; select, none
      {10, 103, 21, 306, 22, 23, 24, 25, 26, 19, 9}, // 2 main menu: no title; play, more games, awards (index 4), options, help, about, exit; select, none
      {8, 23, 36, 37, 27, 29, 30, 19, 11},          // 3 options: title "Options"; sound mode, vibration, language, reset progress, back; select, back
      {8, 24, 48, 49, 50, 62, 63, 19, 11},          // 4 help: title "Help"; controls, missions, weapons, hangar, ranks and awards; select, back
      {4, 48, 64, 9, 11},                           // 5 text page: title "Controls", text controls help; none, back
      {5, 41, 39, 40, 19, 11},                      // 6 confirm (not opened): "Are you sure?"; yes, no; select, back
      {5, 42, 39, 40, 19, 11},                      // 7 exit confirm: "Exit the game?"; yes, no; select, back
      {5, 43, 39, 40, 19, 11},                      // 8 quit confirm: "Quit to the main menu?"; yes, no; select, back
      {9, 33, 34, 36, 37, 24, 35, 38, 19, 11},      // 9 pause: title "Paused"; resume, sound mode, vibration, help, restart mission, quit; select, back
      {5, 44, 39, 40, 19, 11},                      // 10 restart confirm: "Restart the mission?"; yes, no; select, back
      {4, 49, 65, 9, 11},                           // 11 text page: title "Missions", text missions help; none, back
      {4, 50, 66, 9, 11},                           // 12 text page: title "Weapons", text weapons help; none, back
      {4, 103, 27, 19, 11},                         // 13 list (not opened): no title; back; select, back
      {4, 103, 103, 9, 11},                         // 14 message (not opened): draws text 28; none, back
      {5, 45, 39, 40, 19, 11},                      // 15 reset confirm: "Reset all progress?"; yes, no; select, back
      {4, 62, 67, 9, 11},                           // 16 text page: title "Hangar", text hangar help; none, back
      {4, 63, 68, 9, 11},                           // 17 text page: title "Ranks and awards", text ranks and awards help; none, back
      {5, 46, 47, 38, 19, 9},                       // 18 retry: title "Mission failed"; retry, quit; select, none
      {4, 25, 103, 9, 11}                           // 19 text page: title "About", credits list; none, back
   };

   /**
    * Commands by menu number, at the same indices as scripts. Row 0 is built at run time together
    * with scripts[0].
    */
   static byte[][] scriptOps = {
      new byte[32],                                 // 0 language: built by GameScreens.switchScreen (entries 13)
      {0, 0, 5, 6, 1, 1, 0},                        // 1 sound set-up: sound mode, vibration, start (1 starts from any entry); start, nothing
      {0, 0, 15, 11, 21, 7, 8, 20, 10, 1, 0},       // 2 main menu: play, info URL, awards, options, help, about, exit confirm; run entry, nothing
      {0, 0, 5, 6, 12, 23, 2, 1, 2},                // 3 options: sound mode, vibration, language, reset confirm, back; run entry, back
      {0, 0, 9, 18, 19, 25, 26, 1, 2},              // 4 help: open menus 5, 11, 12, 16, 17; run entry, back
      {0, 0, 0, 0, 2},                              // 5 text page: nothing, back
      {0, 0, 3, 4, 1, 2},                           // 6 confirm: yes, no; run entry, back
      {0, 0, 3, 4, 1, 2},                           // 7 exit confirm: yes (save, quit), no; run entry, back
      {0, 0, 3, 4, 1, 2},                           // 8 quit confirm: yes (screen 100), no; run entry, back
      {0, 0, 16, 5, 6, 8, 17, 14, 1, 16},           // 9 pause: resume, sound mode, vibration, help, restart confirm, quit confirm; run entry, resume
      {0, 0, 3, 4, 1, 2},                           // 10 restart confirm: yes (screen 85), no; run entry, back
      {0, 0, 0, 0, 2},                              // 11 text page: nothing, back
      {0, 0, 0, 0, 2},                              // 12 text page: nothing, back
      {0, 0, 2, 1, 2},                              // 13 list: back; run entry, back
      {0, 0, 0, 0, 2},                              // 14 message: nothing, back
      {0, 0, 3, 4, 1, 2},                           // 15 reset confirm: yes (reset, save, back), no; run entry, back
      {0, 0, 0, 0, 2},                              // 16 text page: nothing, back
      {0, 0, 0, 0, 2},                              // 17 text page: nothing, back
      {0, 0, 3, 4, 1, 0},                           // 18 retry: retry (screen 85), quit (screen 100); run entry, nothing
      {0, 0, 0, 0, 2}                               // 19 text page: nothing, back
   };
}
