// Every frame, ad blocking on: gets video-player ads out of the way. A skip button is pressed as
// soon as it shows, and an ad that can't be skipped is run to its end, muted.
(function () {
  var SKIP = '.ytp-ad-skip-button, .ytp-ad-skip-button-modern, .ytp-skip-ad-button, ' +
    '.videoAdUiSkipButton, .vjs-ad-skip, [class*="skip-ad"], [class*="skipAd"]';
  setInterval(function () {
    document.querySelectorAll(SKIP).forEach(function (b) { if (b.offsetParent) b.click(); });
    var ad = document.querySelector('.ad-showing video, .ad-interrupting video');
    if (ad && isFinite(ad.duration)) { ad.muted = true; ad.currentTime = ad.duration; }
  }, 500);
})();
