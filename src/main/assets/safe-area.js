/*
 * Pads the page by the safe-area insets that MainActivity.pushSafeAreaToPage sets on the root
 * element as --safe-area-inset-top/right/bottom/left (CSS pixels), so content clears the system
 * bars and the notch. MainActivity runs it after each push when edge_to_edge and safe_area_padding
 * are on. It keeps a single style element, so running it again never stacks padding, and the
 * padding follows the variables when the insets change.
 */
(function () {
  var d = document, s = d.getElementById('android-safe-area');
  if (!s) {
    s = d.createElement('style');
    s.id = 'android-safe-area';
    (d.head || d.documentElement).appendChild(s);
  }
  s.textContent = 'html{box-sizing:border-box;padding:' +
    'var(--safe-area-inset-top,0px) var(--safe-area-inset-right,0px) ' +
    'var(--safe-area-inset-bottom,0px) var(--safe-area-inset-left,0px)!important}';
})();
