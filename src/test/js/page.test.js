// The game page's own script, run in node:vm with a double of the few DOM parts it touches.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const vm = require("node:vm");

const script = fs.readFileSync(__dirname + "/../../main/assets/index.html", "utf8").match(/<script>([\s\S]*)<\/script>/)[1];

function load() {
  const els = {}, on = {}, logs = [];
  const page = {
    console: { log: (line) => logs.push(line) },
    document: {
      getElementById: (id) => (els[id] = els[id] || { innerHTML: "", textContent: "" }),
      addEventListener: (type, handler) => (on[type] = handler),
    },
    setInterval: (f) => (page.tick = f),
    clearInterval: () => (page.tick = null),
  };
  page.window = page;
  vm.runInNewContext(script, page);
  return {
    page, logs,
    hud: () => els.hud.textContent,
    board: () => els.board.innerHTML.split("</div>").slice(0, -1).map((row) => [...row.matchAll(/class="(\w*)"/g)].map((m) => m[1])),
    key: (key) => on.keydown({ key, preventDefault() {} }),
  };
}

// The arrow key of the first step on a shortest way to a banana, around walls and monsters.
function nextKey(grid) {
  const keys = { ArrowUp: [0, -1], ArrowDown: [0, 1], ArrowLeft: [-1, 0], ArrowRight: [1, 0] };
  const y0 = grid.findIndex((row) => row.includes("p"));
  const queue = [[grid[y0].indexOf("p"), y0, null]], seen = new Set([queue[0].slice(0, 2).join()]);
  while (queue.length) {
    const [x, y, first] = queue.shift();
    if (grid[y][x] == "b") return first;
    for (const [key, [dx, dy]] of Object.entries(keys)) {
      const c = grid[y + dy][x + dx];
      if (c != "w" && c != "m" && !seen.has([x + dx, y + dy].join())) {
        seen.add([x + dx, y + dy].join());
        queue.push([x + dx, y + dy, first || key]);
      }
    }
  }
}

test("level 0 is played to its end, held for an ad, then level 1 starts; pause stops the monsters", () => {
  const game = load(), page = game.page;
  assert.match(game.hud(), /^Level 0/);
  for (let moves = 0; !game.logs.length && moves < 500; moves++) game.key(nextKey(game.board()));
  assert.deepStrictEqual(game.logs, ["BANANOS_STAGE_END:0"]);
  assert.match(game.hud(), /Level 0 · Bananas left: 0 · Level complete, tap to continue/);

  page.BananosApp.holdForInterstitial();
  game.key("ArrowUp");
  assert.match(game.hud(), /^Level 0 .*Level complete$/);
  page.BananosApp.advanceAfterInterstitial();
  assert.match(game.hud(), /^Level 1 · Bananas left: \d+$/);
  assert.strictEqual(game.board().flat().filter((c) => c == "m").length, 2);
  assert.deepStrictEqual(game.logs, ["BANANOS_STAGE_END:0"]);

  const before = JSON.stringify(game.board());
  page.tick();
  assert.notStrictEqual(JSON.stringify(game.board()), before);
  page.BananosApp.pause();
  assert.strictEqual(page.tick, null);
  assert.match(game.hud(), /Paused/);
  game.key("x");
  assert.strictEqual(typeof page.tick, "function");
});
