/**
 * Callbacks a screen receives: key input, selection, cancel, start, end.
 */
interface Screen {
   void onInput(int key);

   void onSelect(int index);

   void onCancel(int index);

   void onStart();

   void onEnd();
}
