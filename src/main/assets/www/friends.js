// The friends page / journal page script. EventsListTab and PostViewActivity call LJ.*; the page
// calls back through the "Android" bridge.
var loadingText = 'Loading...';
var LJ = {
  list: function () { return document.getElementById('items'); },
  // html comes quoted by EncodeJsString; blockId is the "loading more" element to replace, or 'none'
  friendAddItems: function (html, blockId) {
    if (html.charAt(0) == '"') html = html.substring(1, html.length - 1);
    var old = document.getElementById(blockId);
    if (old) old.parentNode.removeChild(old);
    var div = document.createElement('div');
    div.innerHTML = html;
    var scripts = div.getElementsByTagName('script');
    while (scripts.length) {
      (0, eval)(scripts[0].text);
      scripts[0].parentNode.removeChild(scripts[0]);
    }
    while (div.firstChild) LJ.list().appendChild(div.firstChild);
  },
  fillImagePlaceholder: function (id, html, crop) {
    var el = document.getElementById(id);
    if (el) el.innerHTML = html;
  },
  replaceElement: function (id, html) {
    var el = document.getElementById(id);
    if (el) el.outerHTML = html;
  },
  empty: function () { LJ.list().innerHTML = ''; }
};
function closest(el, test) {
  while (el && el.nodeType == 1 && !test(el)) el = el.parentNode;
  return el && el.nodeType == 1 ? el : null;
}
document.addEventListener('click', function (e) {
  var a = closest(e.target, function (n) { return n.tagName == 'A'; });
  var href = a ? a.getAttribute('href') : null;
  if (href == '#') e.preventDefault();
  if (href == '#add-more') {
    // the "load more" button turns into a loading line until the next items replace it
    e.preventDefault();
    var more = document.getElementById('iph_button_load_more');
    if (more) more.outerHTML = '<div id="iph_button_loading_more" class="friend-item-more">' + loadingText + '</div>';
    Android.friendItemMore('iph_button_loading_more');
    return;
  }
  var ph = closest(e.target, function (n) { return n.className == 'image-placeholder'; });
  if (!ph) return;
  if (a && a.className == 'image-link') {
    e.preventDefault();
    ph.setAttribute('data-src', href);
    ph.innerHTML = '<div class="placeholder-text-cnt">' + loadingText + '</div>';
    Android.fillImagePlaceholder(ph.id, href);
  } else if (e.target.tagName == 'IMG' && ph.getAttribute('data-src') && Android.imgLinkClick) {
    Android.imgLinkClick(ph.getAttribute('data-src'), ph.id);
  }
});
