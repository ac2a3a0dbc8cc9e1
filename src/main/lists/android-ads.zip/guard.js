// Top frame, always on: window.open opens nothing. The address goes to the app (Tab.popup), which
// opens a same-site one in the tab and offers another site's in a banner.
window.open = function (url) {
  if (!url) return null;
  try {
    window.webkit.messageHandlers.popup.postMessage(new URL(String(url), location.href).href);
  } catch (e) {}
  return null;
};
