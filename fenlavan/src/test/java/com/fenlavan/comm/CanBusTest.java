/*
 * JUnit tests of CanBus that drive two controllers, CANBUS0 and CANBUS1, where frames sent on one
 * are received on the other. Both ports are opened before each test and closed after it. The tests
 * cover bit timing and acceptance setup, data, remote and extended frames, polling, the receive
 * queue limit, blocking receive, the error codes of CanBusException and argument range checks.
 */
package com.fenlavan.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * CANBUS0 and CANBUS1 of the stand-in board, two controllers on one bus.
 */
class CanBusTest
{
   CanBus can0, can1;
   /**
    * One frame is refilled by every receive in a test; JUnit's default per-method lifecycle gives
    * each test a new instance and so a new frame.
    */
   CanFrame frame = new CanFrame();

   @BeforeEach
   void open() throws CanBusException
   {
      // A port that is already open cannot be constructed again (code 10 in openAndClosedPorts),
      // so each test depends on the close below.
      can0 = new CanBus(CanBus.CANBUS0);
      can1 = new CanBus(CanBus.CANBUS1);
   }

   @AfterEach
   void close() throws CanBusException
   {
      // Closing both ports lets the next test's constructors open them again.
      can0.close();
      can1.close();
   }

   @Test
   void framesSentOnOneControllerAreReceivedOnTheOther() throws Exception
   {
      can0.setBaudRatePrescaler(2);
      can0.setSynchronizationJumpWidth(1);
      can0.setTSEG1(13);
      can0.setTSEG2(2);
      can0.setSampleRate(3);
      can1.set11BitGlobalIDMask(0x7FF);
      can1.set29BitGlobalIDMask(0x1FFFFFFF);
      can1.setMediaIDMask(0x1234);
      can1.setMediaIDArbitration(0x1234);
      // Message center 1 of can1 is set to receive arbitration id 0x123, the id sent first below.
      can1.set11BitMessageCenterArbitrationID(1, 0x123);
      can1.setMessageCenterMessageIDMaskEnable(1, true);
      can1.setMessageCenterRXMode(1);
      can1.enableMessageCenter(1);
      can0.enableController();
      can1.enableController();

      can0.sendDataFrame(0x123, false, new byte[] { 1, 2, 3 });
      can1.receive(frame);
      assertEquals(0x123, frame.ID);
      assertEquals(3, frame.length);
      // frame.data may hold more bytes than frame.length, so only the first three are compared.
      assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(frame.data, 3));
      assertFalse(frame.extendedID);
      assertFalse(frame.remoteFrameRequest);

      can0.sendRemoteFrameRequest(0x45, false, new byte[0]);
      can1.receive(frame);
      assertTrue(frame.remoteFrameRequest);

      CanFrame extended = new CanFrame();
      extended.ID = 0x1ABCDEF;
      extended.extendedID = true;
      // The extended id travels the other way, from can1 to can0, with every other field of the
      // frame left at its default.
      can1.sendFrame(extended);
      can0.receive(frame);
      assertEquals(0x1ABCDEF, frame.ID);
      assertTrue(frame.extendedID);
      assertEquals(0, can0.getTXErrorCount() + can0.getRXErrorCount());
   }

   @Test
   void pollCountAndQueueLimit() throws Exception
   {
      can0.enableController();
      can1.enableController();
      // With an empty queue, receivePoll returns false instead of waiting.
      assertFalse(can1.receivePoll(frame));
      // With a limit of 2, three sends leave two frames available, and the oldest kept, id 1,
      // comes out first.
      can1.setReceiveQueueLimit(2);
      for (int id = 1; id <= 3; id++)
         can0.sendDataFrame(id, false, new byte[] { (byte)id });
      assertEquals(2, can1.receiveFramesAvailable());
      assertTrue(can1.receivePoll(frame));
      assertEquals(1, frame.ID);
      assertEquals(1, can1.receiveFramesAvailable());
   }

   @Test
   void receiveWaitsForAFrame() throws Exception
   {
      can0.enableController();
      can1.enableController();
      // The 200 ms sleep makes receive run before any frame exists, so the test passes only if
      // receive waits.
      Thread sender = new Thread(() -> {
         try
         {
            Thread.sleep(200);
            can0.sendDataFrame(7, false, new byte[] { 9 });
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      });
      sender.start();
      can1.receive(frame);
      assertEquals(7, frame.ID);
      sender.join();
   }

   @Test
   void sendFailsOnADisabledOrPassiveController() throws Exception
   {
      can1.enableController();
      // can0 is not yet enabled here; each later case re-enables it before moving it to the state
      // under test.
      assertCode(8, () -> can0.sendDataFrame(1, false, new byte[1]));
      can0.enableControllerPassive();
      assertCode(3, () -> can0.sendDataFrame(1, false, new byte[1]));
      can0.enableController();
      can0.setSiestaMode();
      assertCode(8, () -> can0.sendDataFrame(1, false, new byte[1]));
      can0.enableController();
      can0.resetController();
      assertCode(8, () -> can0.sendDataFrame(1, false, new byte[1]));
      can0.enableController();
      can0.disableController();
      assertCode(8, () -> can0.sendDataFrame(1, false, new byte[1]));
   }

   @Test
   void openAndClosedPorts() throws Exception
   {
      // Constructing a port that is already open fails with code 10; after close, calls fail with
      // code 9 until open is called on the same object.
      assertCode(10, () -> new CanBus(CanBus.CANBUS0));
      can0.close();
      assertCode(9, () -> can0.enableController());
      assertCode(9, () -> can0.sendFrame(frame));
      assertCode(9, () -> can0.receive(frame));
      assertCode(9, () -> can0.receivePoll(frame));
      can0.open();
      can0.enableController();
      assertCode(0, () -> can0.autoAnswerRemoteFrameRequest(1, 0, new byte[0]));
   }

   @Test
   void outOfRangeArguments()
   {
      // Each call passes one value that the setter must reject; the loop asserts every call on its
      // own.
      Executable[] calls = {
         () -> can0.setBaudRatePrescaler(257), () -> can0.setSynchronizationJumpWidth(0),
         () -> can0.setTSEG1(17), () -> can0.setTSEG2(9), () -> can0.setSampleRate(2),
         () -> can0.setReceiveQueueLimit(256), () -> can0.setTransmitQueueLimit(-1),
         () -> can0.setMessageCenterTXMode(15) };
      for (Executable call : calls)
         assertThrows(IllegalArgumentException.class, call);
   }

   static void assertCode(int code, Executable call)
   {
      // assertThrows returns the thrown exception, so its code can be compared.
      assertEquals(code, assertThrows(CanBusException.class, call).getCode());
   }
}
