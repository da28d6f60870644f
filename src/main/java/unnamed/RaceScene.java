package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * The race of the current event. The track is the closed path of splines.bin row getSelectedTrack;
 * every car (0 the player, then the opponents, then the traffic) has a distance along it, a
 * sideways offset and a speed (16.16 m and m/s). The flow.bin states 97-103 are its phases; the
 * results and rewards go to GameCanvas when the race ends.
 */
public final class RaceScene extends BaseScene {
    private static final int[] TRAFFIC = {28, 33, 35, 36, 37};
    private static final int HALF_W = 62259;    // car half width 0.95 m
    private static final int HALF_L = 144179;   // car half length 2.2 m
    private static final int STEP = 8 << 16;    // road drawing piece

    int event, type, laps, limit, lapLength, total, rivals, finishers, raceMs, lapsDone, lapStart, bestLap;
    int maxKmh, score, place, medal = -1, reward;
    boolean ok, over;
    int[] dist, side, speed, order;
    private int[] target, mass;
    private boolean[] contact;
    private int[][] path;
    private int[] along;
    private int halfWidth, base, playerBase, endDist, stateMs, flash;
    private boolean gas, brake, pauseWanted;
    private int steer, held;
    private Node[][] nodes;
    private World world;
    private Camera camera;
    private final Transform view = new Transform();
    private final Transform vp = new Transform();
    private final Transform place3D = new Transform();
    private final float[] matrix = new float[16];
    private final Tracker mine = new Tracker();
    private final Tracker other = new Tracker();
    private final int[] p = new int[4];
    private final int[] q = new int[2];
    private final int[] a = new int[2];
    private final int[] b = new int[2];
    private final int[] args = new int[2];
    private final int[] corner = new int[3];
    private final int[] last = new int[4];

    public RaceScene(GameCanvas canvas, StringTable strings, InputPad input, HudWidget sprites) {
        super(canvas, strings, input, sprites);
    }

    public void start() {
        GameCanvas c = canvas;
        RenderContext rc = c.getRenderContext();
        event = c.getSelectedIndex();
        type = c.vehicleClass(event);
        laps = c.getLaps(event);
        limit = c.getTimeLimit(event) * 1000;
        int track = c.getSelectedTrack();
        int[] head = c.getSplineHeader(track);
        path = c.getSplinePath(track);
        halfWidth = head[0];
        int n = path.length;
        // along[i] is the x-z length from node 0 to node i; along[n] includes the closing segment
        // from the last node back to node 0.
        along = new int[n + 1];
        for (int i = 0; i < n; i++) {
            int[] from = path[i];
            int[] to = path[(i + 1) % n];
            // The squared 16.16 differences are summed as doubles, so they cannot overflow; the
            // square root of the 32.32 sum is again 16.16. Height is ignored.
            along[i + 1] = along[i] + (int) Math.sqrt((double) (to[0] - from[0]) * (to[0] - from[0])
                    + (double) (to[2] - from[2]) * (to[2] - from[2]));
        }
        lapLength = along[n];
        // the grid is at the start node (the player of the cop side at the cop node), the line at
        // the finish node (else the start: laps of a circuit), and the player stops at the end node
        base = along[Math.max(0, c.getStartNode(event))];
        playerBase = c.isCopSide() && c.getCopNode(event) >= 0 ? along[c.getCopNode(event)] : base;
        int line = c.getFinishNode(event) < 0 ? base : along[c.getFinishNode(event)];
        total = laps * lapLength - wrap(base - line);
        // After crossing the line the player drives on by itself until endDist (see drive).
        endDist = total + (c.getEndNode(event) < 0 ? 0 : wrap(along[c.getEndNode(event)] - line));

        world = new World();
        camera = new Camera();
        GameCanvas.setupCamera(camera, 60 << 16, FixedMath.div(320, 180), 1 << 16, 500 << 16);
        world.addChild(camera);
        world.setActiveCamera(camera);
        Background background = new Background();
        // The sky, ground, road and car boxes are painted in 2D before the 3D render, so clearing
        // would erase them.
        background.setColorClearEnable(false);
        world.setBackground(background);
        Group scene = (Group) rc.loadNode(c.getSceneModel());
        for (int i = scene.getChildCount() - 1; i >= 0; i--) {
            scene.getChild(i).setRenderingEnable(scene.getChild(i).getUserID() == c.getTrackId());
        }
        world.addChild(scene);
        Node sky = rc.loadNode(96);
        GameCanvas.bindImage(sky, rc.loadImage2D(c.getSkyTexture(c.vehicleFlagC(event))));
        world.addChild(sky);

        rc.applyModel(85, 2);
        c.buildOpponents();
        int[] opponents = c.getOpponents();
        rivals = opponents.length;
        int cars = 1 + rivals + c.getTraffic(event);
        dist = new int[cars];
        side = new int[cars];
        speed = new int[cars];
        order = new int[cars];
        target = new int[cars];
        mass = new int[cars];
        contact = new boolean[cars];
        nodes = new Node[cars][];
        nodes[0] = car(c.getCurrentModel(), c.isCopSide());
        mass[0] = c.getMassIndex() + (c.getMass() * 10 << 16);
        for (int k = 1; k < cars; k++) {
            if (k <= rivals) {
                // opponents in two lanes ahead of the player, at 55% of their top speed and 5% more a level
                int model = opponents[k - 1];
                nodes[k] = car(model, false);
                // Two cars per row: k 1 and 2 start 6 m ahead, k 3 and 4 start 12 m ahead. Odd k
                // are at -2.5 m, even k at +2.5 m.
                dist[k] = (k + 1) / 2 * (6 << 16);
                side[k] = (k & 1) != 0 ? -163840 : 163840;
                // 18204 is 1/3.6 in 16.16, the inverse of the factor in kmh(). Dividing by 100
                // before the percentage keeps the product in range.
                target[k] = FixedMath.mul(c.getGearSpeed(model, (byte) (c.gearCount(model) - 1)) << 4, 18204) / 100
                        * (55 + 5 * c.vehicleFlagB(event));
                mass[k] = c.getBaseMass(model);
            } else {
                // traffic spread over the lap in the outer lanes at the track's traffic speed
                nodes[k] = new Node[]{rc.loadNode(TRAFFIC[k % TRAFFIC.length])};
                world.addChild(nodes[k][0]);
                // Traffic takes slots 1 to n of n + 1 equal slots around the lap, so slot 0, the
                // grid, stays empty.
                dist[k] = lapLength / (cars - rivals) * (k - rivals);
                // Traffic uses ±4.5 m, outside the opponents' ±2.5 m lanes.
                side[k] = (k & 1) != 0 ? 294912 : -294912;
                // Traffic starts at cruising speed; opponents start at 0 and accelerate toward
                // target.
                speed[k] = target[k] = head[1];
                mass[k] = 1500 << 16;
            }
        }
        c.showHudItems(4);
        c.playMusic(2 + c.vehicleFlagC(event));
    }

    private Node[] car(int model, boolean cop) {
        GameCanvas c = canvas;
        RenderContext rc = c.getRenderContext();
        Image2D skin = rc.loadImage2D(c.partAt(model, cop));
        Node body = rc.findNode(c.partStyle(model));
        Node wheel = rc.findNode(c.partColor(model));
        GameCanvas.bindImage(body, skin);
        GameCanvas.bindImage(wheel, skin);
        Node[] car = c.buildVehicle(model, body, wheel, rc.findNode(c.partSkin(model)), null, null, null, null,
                rc.findNode(1293), rc.findNode(1282), null, false);
        world.addChild(car[0]);
        return car;
    }

    public void dispose() {
        RenderContext rc = canvas.getRenderContext();
        canvas.stopMusic(false);
        rc.releaseGroup(2);
        rc.releaseGroup(4);
        rc.releaseGroup(5);
    }

    public void pause() {
        pauseWanted = true;
    }

    public void resume() {
        notifyDone();
    }

    public void notifyDone() {
        gas = false;
        brake = false;
        steer = 0;
    }

    /**
     * Touch while counting down or racing: a press on the right half drives, on the left half
     * brakes, a drag sideways from the press steers, a release lets go. A new soft-key press
     * pauses. Braking, driving with a boost item and steering while moving sound (break, nitro,
     * tires_squeal).
     */
    public void handleEvent(int key, int[] args) {
        int state = input.getState();
        // Only soft-key bits (0x60000) missing from the previous key event count, so a held key
        // pauses once.
        if (key == 0 && state == 99 && (args[1] & ~held & 0x60000) != 0) {
            pauseWanted = true;
        } else if (key == 1 && args[0] == 2) {
            notifyDone();
        } else if (key == 1 && (state == 98 || state == 99) && (args[2] > 30 || args[1] < 290)) {
            if (args[0] == 0) {
                // x is measured against 160, half of the 320-pixel width.
                gas = args[1] >= 160;
                brake = !gas;
                if (brake || canvas.hasSpeedFreak() || canvas.hasFullThrottle()) {
                    canvas.playEffect(brake ? 7 : 10, true);
                }
            } else {
                if (steer == 0 && speed[0] > 0) {
                    canvas.playEffect(11, true);
                }
                // A 60-pixel drag from the press is full lock, clamped to ±1.0. Example: 30 px
                // right gives 32768.
                steer = Math.max(-65536, Math.min(65536, (args[1] - args[3]) * 65536 / 60));
            }
        }
        // held is updated after the check above, so that check compares with the previous event.
        if (key == 0) {
            held = args[1];
        }
        input.feed(key, args);
    }

    public void step(int delta) {
        input.update(delta);
        stateMs += delta;
        flash -= delta;
        int state = input.getState();
        // A pause request counts only while racing (99); the flag is cleared every step, so a
        // request made in another state is dropped.
        if (pauseWanted && state == 99) {
            input.push(101);
        } else if (state == 99 || state == 100) {
            drive(delta, state == 100);
        }
        pauseWanted = false;
    }

    private void drive(int dt, boolean after) {
        GameCanvas c = canvas;
        if (after) {
            // After the finish, steering is released and the car drives until endDist, then
            // brakes.
            gas = dist[0] < endDist;
            brake = !gas;
            steer = 0;
        } else {
            raceMs += dt;
        }
        // the player: gear by redline, drive force by the gear value, top speed of the top gear;
        // the event's accel, brake, top speed and downforce add to the car (not on the cop side)
        int v = speed[0];
        int kmh = kmh(v);
        int[] gears = c.getPathC();
        int gear = 0;
        // Shift up while kmh << 12 reaches gear value / 100 * redline; the last gear is the
        // ceiling.
        while (gear < gears.length - 1 && kmh << 12 >= gears[gear] / 100 * c.getRedline()) {
            gear++;
        }
        int top = FixedMath.mul(gears[gears.length - 1] << 4, 18204);
        // getTopSpeed adds per mille. Dividing first keeps the product in int range.
        top += top / 1000 * c.getTopSpeed();
        if (c.hasSpeedFreak()) {
            top += top / 10;
        }
        if (!c.hasOffroad() && Math.abs(side[0]) > halfWidth) {
            top >>= 1;
        }
        int force = 0;
        if (gas) {
            force = FixedMath.mul(c.getAccelIndex() + (c.getAccel() >> 2), c.getPathA()[gear]) * 8 / 3;
            force += c.hasFullThrottle() ? force >> 2 : 0;
        } else if (brake) {
            force = -(c.getBrakeIndex() + (c.getBrake() >> 2)) * 16;
        }
        int drag = c.getDragIndex() + (c.getDrag() << 16) / 100;
        // Drag grows with v squared over mass, plus a constant term that applies even at rest.
        force -= FixedMath.mul(FixedMath.div(FixedMath.mul(drag, FixedMath.mul(v, v)), mass[0]), 78643) + 19661;
        if (v > top) {
            // Above top speed the force is at most -8 m/s², so gas cannot hold the car there.
            force = Math.min(force, -(8 << 16));
        }
        // force is per second and dt is in ms; speed never goes below 0.
        v = Math.max(0, v + force / 1000 * dt);
        // Accelerating cannot pass the larger of top and the current speed, so a car already above
        // top (off road, say) is not cut to top at once.
        speed[0] = force > 0 ? Math.min(v, Math.max(top, speed[0])) : v;
        int grip = FixedMath.mul(c.getGripIndex() + (c.getGrip() >> 2), c.getScaleIndex())
                + FixedMath.mul(c.getDownIndex() + c.getDownforce() * 6553, FixedMath.div(v, top + 1));
        grip += c.hasSuperGrip() ? grip >> 1 : 0;
        // Sideways speed stops growing with speed above 10 m/s.
        int sway = FixedMath.mul(FixedMath.mul(steer, grip), Math.min(v, 10 << 16)) * 6 / 10;
        // The player may leave the road by at most 2 m on either side.
        side[0] = Math.max(-halfWidth - (2 << 16), Math.min(halfWidth + (2 << 16), side[0] + sway / 1000 * dt));
        dist[0] += speed[0] / 1000 * dt;
        maxKmh = Math.max(maxKmh, kmh(speed[0]));
        if (dist[0] / lapLength > lapsDone && !over) {
            lapsDone = dist[0] / lapLength;
            // bestLap 0 means no lap has been timed yet.
            bestLap = bestLap == 0 ? raceMs - lapStart : Math.min(bestLap, raceMs - lapStart);
            lapStart = raceMs;
        }
        // opponents (parked once over the line) and traffic speed up or slow down at 3 m/s2
        for (int k = 1; k < dist.length; k++) {
            // order 0 means not finished yet. An opponent gets its place on the first step it
            // reaches total.
            if (k <= rivals && dist[k] >= total && order[k] == 0) {
                order[k] = ++finishers;
            }
            // A finished opponent's target is 0, so it slows to a stop.
            int change = (k <= rivals && order[k] != 0 ? 0 : target[k]) - speed[k];
            speed[k] += FixedMath.sign(change) * Math.min(Math.abs(change), (3 << 16) / 1000 * dt);
            dist[k] += speed[k] / 1000 * dt;
            collide(k);
        }
        // Type 6 ends only at the time limit. In type 5, reaching the line or letting car 1 finish
        // first ends the race as not ok.
        if (!over && type != 6 && (dist[0] >= total || type == 5 && order[1] != 0)) {
            order[0] = ++finishers;
            finish(type != 5);
        } else if (!over && limit > 0 && raceMs >= limit) {
            // Running out of time is a success only in type 6.
            finish(type == 6);
        }
    }

    /**
     * Tracker.intersects on the two cars' boxes. Closing cars take their common speed by mass
     * (the Ram item makes the player four times heavier); a new contact flashes and sounds, busts
     * the fugitive of a chase and scores in a score race.
     */
    private void collide(int k) {
        int gap = gap(k);
        // Cars more than 6 m apart skip the box test. Clearing contact lets the next touch count
        // as new.
        if (Math.abs(gap) > 6 << 16 || !Tracker.intersects(box(mine, 0), box(other, k))) {
            contact[k] = false;
            return;
        }
        // Only closing cars are merged: the car behind must be the faster one.
        if (gap > 0 ? speed[0] > speed[k] : speed[k] > speed[0]) {
            int heavy = canvas.hasRam() ? mass[0] << 2 : mass[0];
            // The products are taken in long to avoid overflow. Ram changes only the share here;
            // mass[0] itself is unchanged.
            speed[0] = speed[k] = (int) (((long) heavy * speed[0] + (long) mass[k] * speed[k]) / (heavy + mass[k]));
        }
        if (!contact[k]) {
            contact[k] = true;
            flash = 300;
            canvas.playEffect(9, true);
            if (!over && type == 5 && k == 1) {
                finish(true);
            } else if (!over) {
                score++;
            }
        }
    }

    private Tracker box(Tracker box, int i) {
        locate(i, 0);
        for (int v = 0; v < 4; v++) {
            // counter-clockwise in (x, z) as Geometry needs: right is (-dz, dx)
            int w = v < 2 ? -HALF_W : HALF_W;
            int l = v == 1 || v == 2 ? HALF_L : -HALF_L;
            corner[0] = p[0] - FixedMath.mul(q[1], w) + FixedMath.mul(q[0], l);
            corner[2] = p[2] + FixedMath.mul(q[0], w) + FixedMath.mul(q[1], l);
            box.setVertex(v, corner);
        }
        return box;
    }

    /** Ranking: the finish order, else 1 + the opponents over the line or further on. */
    int place() {
        if (order[0] != 0) {
            return order[0];
        }
        int place = 1;
        for (int k = 1; k <= rivals; k++) {
            if (order[k] != 0 || dist[k] > dist[0]) {
                place++;
            }
        }
        return place;
    }

    /**
     * The medal 3 (gold) to 1 that the race earns, -1 for none: types 0-2 by place, 3 by top speed,
     * 4 and 5 by time, 6 by score against the event's targets (bronze, silver, gold; 16.16).
     */
    static int medal(int type, int[] targets, boolean ok, int place, int ms, int kmh, int score) {
        // Counting down from gold returns the best medal earned. Type 7 and failed races get none.
        for (int m = 3; ok && type != 7 && m > 0; m--) {
            int t = targets[m - 1];
            // targets[0] is bronze. Places 1, 2, 3 earn gold, silver, bronze. Time targets are
            // whole seconds in the high 16 bits.
            if (type < 3 ? place <= 4 - m : type == 3 ? kmh << 16 >= t : type == 6 ? score >= t >> 16
                    : ms <= (t >> 16) * 1000) {
                return m;
            }
        }
        return -1;
    }

    /** Results: medal, reward (doubled by the Multiplier item), career records, goals, save. */
    private void finish(boolean ok) {
        GameCanvas c = canvas;
        this.ok = ok;
        over = true;
        place = place();
        medal = medal(type, c.getPartTable(event), ok, place, raceMs, maxKmh, score);
        reward = medal > 0 ? c.getTrackValue(event, medal) : 0;
        if (c.hasMultiplier()) {
            reward <<= 1;
        }
        c.addCost(reward);
        c.setMode((byte) medal);
        // -1 marks a failed race.
        c.setLastScore(ok ? raceMs : -1);
        if (c.isCareerMode()) {
            if (ok) {
                c.recordDist(raceMs);
            }
            if (bestLap > 0) {
                c.recordTime(bestLap);
            }
            c.recordSpeed(maxKmh);
            c.recordScore(score);
            c.recordRank((byte) medal);
            if (medal > 0) {
                c.markBought(event);
                // Bit medal - 1: bronze 1, silver 2, gold 4.
                c.addFlag(event, (byte) (1 << medal - 1));
            }
            c.pushRecentFlag((byte) medal);
        }
        // goals: first finish, 100 finishes, 50 wins, a win with every car, over 250 km/h,
        // 200 km driven, 10 hits
        if (ok) {
            c.checkAction(8, -1);
            c.checkAction(4, 1);
        }
        if (medal == 3) {
            c.checkAction(512, 1);
            c.checkAction(1048576, c.getCurrentModel());
        }
        c.checkAction(32768, maxKmh);
        c.checkAction(128, dist[0] / 1000);
        c.checkAction(2097152, score);
        c.saveProgressNow();
        input.replace(100);
    }

    public void paint(Graphics g) {
        GameCanvas c = canvas;
        int state = input.getState();
        locate(0, 0);
        int x = p[0];
        int y = p[1];
        int z = p[2];
        int dx = q[0];
        int dz = q[1];
        if (state == 97 || state == 100) {
            // the camera circles the car from the event's start or end angle (radians, 16.16)
            FixedMath.sway(0, -(10 << 16), a, (state == 97 ? c.getStartAngle(event) : c.getEndAngle(event)) + stateMs * 33);
            GameCanvas.lookAt(view, x + a[0], y + (4 << 16), z + a[1], x, y + 65536, z);
        } else {
            // q is a unit vector. The camera is 8 m behind and 3.5 m up, looking 6 m ahead at 1 m
            // height.
            GameCanvas.lookAt(view, x - 8 * dx, y + 229376, z - 8 * dz, x + 6 * dx, y + 65536, z + 6 * dz);
        }
        camera.setTransform(view);
        GameCanvas.viewProjection(camera, view, vp);
        // drawn under the 3D view: sky, ground, the road ahead and a box for each car
        p[0] = x + 1000 * dx;
        p[1] = y + 229376;
        p[2] = z + 1000 * dz;
        // The horizon is a point 1000 m ahead at camera height, clamped to the screen, or row 70
        // if it cannot be projected.
        int horizon = project(a) ? Math.max(0, Math.min(180, a[1])) : 70;
        g.setColor(c.vehicleFlagC(event) != 0 ? 0x101830 : 0x78A8D8);
        g.fillRect(0, 0, 320, horizon);
        g.setColor(0x4A7A3A);
        g.fillRect(0, horizon, 320, 180 - horizon);
        // The road is drawn from 16 m behind the player for 28 pieces of 8 m (224 m).
        int from = (playerBase + dist[0]) / STEP - 2;
        boolean seen = false;
        for (int k = from; k < from + 28; k++) {
            pointAt(k * STEP, -halfWidth);
            boolean next = project(a);
            pointAt(k * STEP, halfWidth);
            next &= project(b);
            // A quad needs both edge pairs projected; pieces alternate between two greys.
            if (seen && next) {
                g.setColor((k & 1) == 0 ? 0x505050 : 0x5C5C5C);
                g.fillTriangle(last[0], last[1], last[2], last[3], b[0], b[1]);
                g.fillTriangle(last[0], last[1], b[0], b[1], a[0], a[1]);
            }
            seen = next;
            last[0] = a[0];
            last[1] = a[1];
            last[2] = b[0];
            last[3] = b[1];
        }
        // Drawn from the last car down, so the player's box is painted last, on top.
        for (int i = dist.length - 1; i >= 0; i--) {
            int gap = Math.abs(gap(i));
            locate(i, 0);
            place(nodes[i][0]);
            if (i <= rivals) {
                // The angle follows distance and wraps at 360 degrees in 16.16; long keeps the
                // product from overflowing.
                GameCanvas.setWheelSpin((int) ((long) dist[i] * 173 % (360L << 16)), nodes[i]);
                // Detail levels switch at 40, 120 and 250 m.
                GameCanvas.setRenderState(gap < 40 << 16 ? 0 : gap < 120 << 16 ? 1 : gap < 250 << 16 ? 2 : 3, nodes[i]);
            } else {
                nodes[i][0].setRenderingEnable(gap < 250 << 16);
            }
            p[1] += 45875;
            if (project(a)) {
                // The box width is the screen distance to a point 1.9 m to the side; the box is
                // 0.6 of its width tall and raised 0.3 of it.
                locate(i, HALF_W << 1);
                p[1] += 45875;
                int w = project(b) ? Math.abs(b[0] - a[0]) : 0;
                g.setColor(i == 0 ? 0xD02020 : i <= rivals ? 0x2050D0 : 0xC8C8C8);
                // Boxes 320 px or wider (a car at the camera) are skipped.
                if (w < 320) {
                    g.fillRect(a[0] - w / 2, a[1] - w * 3 / 10, w, w * 6 / 10);
                }
            }
        }
        GameCanvas.setWheelSteer(steer * 30, nodes[0]);
        GameCanvas.setBrakeLights(0, brake ? 65536 : 0, nodes[0]);
        Graphics3D g3d = c.getGraphics3D();
        g3d.bindTarget(g);
        g3d.render(world);
        g3d.releaseTarget();
        if (flash > 0) {
            GameCanvas.drawTint(g, 0x60FF0000, 320, 180);
        }
        input.paint(g, 0, 0, 320, 180);
    }

    /** Puts the node at p, heading along q (the models' front is +z). */
    private void place(Node node) {
        float[] m = matrix;
        // This is a rotation about y that maps +z to (q[0], 0, q[1]). Entries never written stay 0
        // from allocation.
        m[0] = m[10] = FixedMath.toFloat(q[1]);
        m[2] = FixedMath.toFloat(q[0]);
        m[8] = -m[2];
        m[3] = FixedMath.toFloat(p[0]);
        m[7] = FixedMath.toFloat(p[1]);
        m[11] = FixedMath.toFloat(p[2]);
        m[5] = m[15] = 1.0f;
        place3D.set(m);
        node.setTransform(place3D);
    }

    private boolean project(int[] screen) {
        GameCanvas.projectPoint(screen, p, 320, 180, vp);
        // projectPoint sets x to Integer.MAX_VALUE when the point cannot be projected.
        return screen[0] != Integer.MAX_VALUE;
    }

    private void locate(int i, int offset) {
        // The player counts from playerBase, every other car from base.
        pointAt((i == 0 ? playerBase : base) + dist[i], side[i] + offset);
    }

    /** p = the point of the path at distance s, offset to the right; q = the path's direction. */
    private void pointAt(int s, int offset) {
        // Any s, including negative values behind the grid, lands on the lap. The loop stops
        // because along[n] is lapLength, which exceeds s.
        s = wrap(s);
        int i = 0;
        while (along[i + 1] <= s) {
            i++;
        }
        int[] from = path[i];
        int[] to = path[(i + 1) % path.length];
        int length = along[i + 1] - along[i];
        // t runs from 0 to 1 along the segment. The offset goes along (-q[1], q[0]) and does not
        // change height.
        int t = FixedMath.div(s - along[i], length);
        q[0] = FixedMath.div(to[0] - from[0], length);
        q[1] = FixedMath.div(to[2] - from[2], length);
        p[0] = from[0] + FixedMath.mul(to[0] - from[0], t) - FixedMath.mul(q[1], offset);
        p[1] = from[1] + FixedMath.mul(to[1] - from[1], t);
        p[2] = from[2] + FixedMath.mul(to[2] - from[2], t) + FixedMath.mul(q[0], offset);
    }

    private int wrap(int s) {
        // Java % keeps the sign of s, hence the correction. Example: -200 with lap 1000 gives 800.
        s %= lapLength;
        return s < 0 ? s + lapLength : s;
    }

    /** Distance along the path from the player to car i, -half to +half a lap. */
    private int gap(int i) {
        int half = lapLength >> 1;
        // Shifting by half before wrapping gives [-half, half). Example: lap 1000, car 700 ahead
        // gives -300.
        return wrap(base + dist[i] - playerBase - dist[0] + half) - half;
    }

    private static int kmh(int speed) {
        // 235930 is 3.6 in 16.16. Example: 10 m/s (655360) gives 36.
        return FixedMath.mul(speed, 235930) >> 16;
    }

    public void enterState(int state) {
        // The countdown label and the camera orbit both count from the state's entry.
        stateMs = 0;
    }

    public void stateEntered(int state) {
    }

    /** 0 from the entry to the countdown (to the tutorial hints 103 first in game mode 1), 1 pause, 2 leave. */
    public void handleAction(int key, short value) {
        if (key == 0) {
            // The tutorial hints come first only when leaving the entry state 97.
            input.push(canvas.isTutorialMode() && input.getState() == 97 ? 103 : 98);
        } else if (key == 1) {
            input.push(101);
        } else if (key == 2) {
            // the menu takes the event back from currentItem (not after the tutorial: no map node)
            if (!canvas.isTutorialMode()) {
                canvas.currentItem = event;
            }
            GameCanvas.setPendingScene(0, 2);
        }
    }

    /**
     * 1 time (left), 2 lap, 3 and 7 place / top speed / score, 4 speed, 5 countdown, 6 end banner,
     * 8 race time, 9 medal, 10 reward, 11 speed bar; other ids GameCanvas.describeField.
     */
    public TextBuffer getLabel(int id) {
        GameCanvas c = canvas;
        TextBuffer out = text.newBuffer();
        switch (id) {
        case 1:
            c.formatTime(limit > 0 ? limit - raceMs : raceMs, 1, out);
            return out;
        case 2:
            return type == 6 ? out : format(out, 368, Math.min(lapsDone + 1, laps), laps);
        case 3:
        case 7:
            if (type == 3) {
                return speedText(maxKmh, out);
            }
            return type == 6 ? format(out, 380, score, 0) : type == 4 || type == 5 ? out
                    : format(out, 369, over ? place : place(), rivals + 1);
        case 4:
            return speedText(kmh(speed[0]), out);
        case 5:
            // Shows 3, 2, 1 as stateMs passes each second.
            return out.append(3 - stateMs / 1000);
        case 6:
            return text.getText(ok ? type == 5 ? 379 : 373 : limit > 0 && raceMs >= limit ? 374 : 381);
        case 8: {
            TextBuffer time = text.newBuffer();
            c.formatTime(raceMs, 2, time);
            return out.append(text.getText(382)).append(ok && type != 6 ? time : text.getText(6));
        }
        case 9:
            return text.getText(medal == 3 ? 290 : medal == 2 ? 289 : medal == 1 ? 288 : 6);
        case 10:
            c.appendValue(reward, out);
            return out;
        case 11: {
            int[] gears = c.getPathC();
            // gears >> 12 matches the kmh << 12 scale used for gear choice. The result is capped
            // at 100 percent.
            return GameCanvas.getDisplayText(Math.min(100, kmh(speed[0]) * 100 / (gears[gears.length - 1] >> 12)), out);
        }
        default:
            return c.describeField(id, out);
        }
    }

    private TextBuffer format(TextBuffer out, int template, int first, int second) {
        args[0] = first;
        args[1] = second;
        text.formatTemplate(out, text.getText(template), args);
        return out;
    }

    private TextBuffer speedText(int kmh, TextBuffer out) {
        canvas.formatNumber(GameCanvas.scaleByMode(kmh << 16) >> 16, false, out);
        return out.append(" ").append(canvas.describeField(173, out));
    }

    /** Item 1 (event type and medal target) is hidden in the tutorial. */
    public int getItemState(int id) {
        return id == 1 && canvas.isTutorialMode() ? -1 : 0;
    }

    /** 1 the bonus items of the loadout, 2 the pause button, 3 the tutorial hints, 4 the radar. */
    public void paintArea(Graphics g, int id, int x, int y, int right, int bottom) {
        if (id == 1 && !canvas.isTutorialMode()) {
            for (int i = 0; i < 3; i++) {
                if (canvas.getTrackPath(i) >= 0) {
                    g.drawImage(canvas.partIcons[canvas.getTrackPath(i)], x + 18 * i, y, 20);
                }
            }
        } else if (id == 2) {
            g.drawImage(RenderContext.loadImage(86), x, y, 20);
        } else if (id == 3) {
            text.drawBox(x, y, right, bottom, 378);
        } else if (id == 4) {
            canvas.drawRadar(g, x, y, right, bottom);
        }
    }

    public void paintItem(Graphics g, int id, int x, int y) {
    }

    public void paintTextCursor(Graphics g, TextBuffer value, short itemId, short font, int x, int y, int anchor) {
    }

    public int getKeyMode(int key) {
        return -2;
    }

    public int getSoftKeyMode(int key) {
        return -3;
    }

    public boolean isDialogActive() {
        return false;
    }

    public void flashDialog() {
    }

    public void applyPendingSlot() {
    }
}
