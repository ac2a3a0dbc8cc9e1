// Every frame, always on: no casting to a TV, no picture-in-picture window, for every video and
// audio element, also those added later.
(function () {
  function guard(el) {
    el.disableRemotePlayback = true;
    el.disablePictureInPicture = true;
  }
  function scan(node) {
    if (node.nodeType !== 1) return;
    if (node.matches('video, audio')) guard(node);
    node.querySelectorAll('video, audio').forEach(guard);
  }
  new MutationObserver(function (records) {
    records.forEach(function (r) { r.addedNodes.forEach(scan); });
  }).observe(document, {childList: true, subtree: true});
  if (document.documentElement) scan(document.documentElement);
})();
