// Top frame, always. Reads window.__fbConfig = {clean, zapped}, set just before this script.
// When clean: removes overlays that cover the page and lets it scroll again. Always: hides the
// elements zapped on this host, also ones added later, and defines window.__fbZap(), the picker
// behind "Gỡ phần tử trên trang".
(function () {
  var config = window.__fbConfig || {};
  var zapped = (config.zapped || {})[location.hostname] || [];

  function addStyle(css) {
    var s = document.createElement('style');
    s.textContent = css;
    (document.head || document.documentElement).appendChild(s);
  }
  // One rule a selector, so a bad one drops only its own rule.
  function hide(selector) { addStyle(selector + ' { display: none !important; }'); }
  zapped.forEach(hide);

  // A fixed element over most of the viewport, above the page: an overlay.
  function overlay(el) {
    for (; el && el !== document.body && el !== document.documentElement; el = el.parentElement) {
      var style = getComputedStyle(el);
      var r = el.getBoundingClientRect();
      if (style.position === 'fixed' && parseInt(style.zIndex, 10) >= 1000 &&
          r.width * r.height >= 0.6 * innerWidth * innerHeight) return el;
    }
    return null;
  }
  function clean() {
    var el = overlay(document.elementFromPoint(innerWidth / 2, innerHeight / 2));
    if (!el) return;
    el.remove();
    [document.documentElement, document.body].forEach(function (e) {
      if (e) e.style.setProperty('overflow', 'auto', 'important');
    });
  }
  if (config.clean) {
    var pending = false;
    new MutationObserver(function () {
      if (pending) return;
      pending = true;
      setTimeout(function () { pending = false; clean(); }, 300);
    }).observe(document, {childList: true, subtree: true, attributes: true, attributeFilter: ['style', 'class']});
    addEventListener('load', clean);
  }

  // A selector that finds the element again on a later visit: the nearest id, then tag and
  // position under it.
  function selectorOf(el) {
    var parts = [];
    for (; el && el !== document.body && el !== document.documentElement; el = el.parentElement) {
      if (el.id && !/\d{3,}/.test(el.id)) {
        parts.unshift('#' + CSS.escape(el.id));
        return parts.join(' > ');
      }
      var n = 1;
      for (var s = el.previousElementSibling; s; s = s.previousElementSibling) if (s.tagName === el.tagName) n++;
      parts.unshift(el.tagName.toLowerCase() + ':nth-of-type(' + n + ')');
    }
    return ['body'].concat(parts).join(' > ');
  }
  // The next tap picks the element under it, hides it and tells the app.
  window.__fbZap = function () {
    function pick(e) {
      document.removeEventListener('click', pick, true);
      e.preventDefault();
      e.stopPropagation();
      var el = e.target;
      if (!el || el === document.body || el === document.documentElement) return;
      var selector = selectorOf(el);
      hide(selector);
      window.webkit.messageHandlers.zap.postMessage({host: location.hostname, selector: selector});
    }
    document.addEventListener('click', pick, true);
  };
})();
